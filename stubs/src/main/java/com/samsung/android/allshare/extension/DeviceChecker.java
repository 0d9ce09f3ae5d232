package com.samsung.android.allshare.extension;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Stand-in for the vendor file service: looks a MAC address up in the ARP table. The table is
 * /proc/net/arp unless the system property "allshare.arp.table" names another file in its format
 * (a header line, then: IP address, HW type, Flags, HW address, Mask, Device).
 */
public class DeviceChecker {
    public static String getMacAddrFromArpTable(String ip) {
        String table = System.getProperty("allshare.arp.table", "/proc/net/arp");
        try (BufferedReader reader = new BufferedReader(new FileReader(table))) {
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length >= 4 && fields[0].equals(ip)) {
                    return fields[3];
                }
            }
        } catch (IOException e) {
            // No table: no address.
        }
        return null;
    }
}
