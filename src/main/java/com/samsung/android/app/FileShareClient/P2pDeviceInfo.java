/*
 * Wraps one Wi-Fi Direct peer for the file-share client: its primary device type, an icon drawable
 * chosen from that type, its MAC address plus two bit-altered variants, its name, a connection
 * status and an IP address. The first two constructors copy the type and address, then derive the
 * icon and both MAC variants from them, so those two fields must be assigned before the helpers
 * run. The third constructor takes values as given, leaving the icon at 0 and both derived
 * addresses null. Only status and IP can change after construction.
 */
package com.samsung.android.app.FileShareClient;

import android.net.wifi.p2p.WifiP2pDevice;

import java.util.Formatter;

public class P2pDeviceInfo{
    
    private final static String TAGClass = "P2pDeviceInfo";
    
    private String mType;
    private int mTypeIcon;
    private String mMacAddress; // MAC address for display
    private String mInterfaceMacAddress; // MAC address of interface
    private String mAtherosMacAddress; // MAC address for atheros
    private String mDeviceName;
    private int mConnectStatus;
    private String mIpAddress;
    
    /**
     * Local status codes held in mConnectStatus; they differ from WifiP2pDevice's own status
     * codes, so the first constructor translates between them.
     */
    public final static int CONNECTED = 0;
    public final static int CONNECT_FAILED = 1;
    public final static int CONNECTING = 2;
    
    /**
     * Position n-1 holds the icon for primary device category n, as read by setTypeIcon;
     * reordering entries changes which icon each category shows.
     */
    private static final int[] sDeviceTypeImages = {
        R.drawable.ic_wifi_direct_computer,
        R.drawable.ic_wifi_direct_input_device,
        R.drawable.ic_wifi_direct_printer,
        R.drawable.ic_wifi_direct_camera,
        R.drawable.ic_wifi_direct_storage,
        R.drawable.ic_wifi_direct_network_infra,
        R.drawable.ic_wifi_direct_displays,
        R.drawable.ic_wifi_direct_multimedia,
        R.drawable.ic_wifi_direct_game_deivces,
        R.drawable.ic_wifi_direct_telephone,
        R.drawable.ic_wifi_direct_audio };

    
    P2pDeviceInfo(WifiP2pDevice wifiP2pDevice) {
        
        mType = wifiP2pDevice.primaryDeviceType;
        // Must run after mType is assigned because setTypeIcon reads that field rather than taking
        // a parameter.
        mTypeIcon = setTypeIcon();
        mMacAddress = wifiP2pDevice.deviceAddress;
        // Both derived addresses are computed from mMacAddress, so it has to be set on the line
        // above first.
        mInterfaceMacAddress = convertInterfaceMacAddress(mMacAddress);
        mAtherosMacAddress = convertAtherosMacAddress(mMacAddress);
        mDeviceName = wifiP2pDevice.deviceName;
        
        DLog.d(TAGClass, "P2pDeviceInfo", "Name[" + wifiP2pDevice.deviceName + "], Status[" + wifiP2pDevice.status + "], MAC[" + mMacAddress + "]" +
                                                  ", mType[" + mType + "], mTypeIcon[" + mTypeIcon + "]" +
                                                  ", mInterfaceMacAddress[" + mInterfaceMacAddress + "]" + 
                                                  ", mAtherosMacAddress[" + mAtherosMacAddress);
        
        // WifiP2pDevice.status
        // CONNECTED   = 0;
        // INVITED     = 1;
        // FAILED      = 2;
        // AVAILABLE   = 3;
        // UNAVAILABLE = 4;
        if (wifiP2pDevice.status == WifiP2pDevice.CONNECTED) {   
            mConnectStatus =  CONNECTED;
        } else if (WifiP2pDevice.FAILED == wifiP2pDevice.status || WifiP2pDevice.UNAVAILABLE == wifiP2pDevice.status) {
            mConnectStatus = CONNECT_FAILED;
        } else {
            // INVITED, AVAILABLE and any other status value end up here.
            mConnectStatus = CONNECTING;
        }
    }
    
    /**
     * Leaves status and IP at their defaults, 0 and null.
     */
    P2pDeviceInfo(String macAddr, String devicename, String primaryDeviceType) {
        mType = primaryDeviceType;
        mTypeIcon = setTypeIcon();
        mMacAddress = macAddr;
        mInterfaceMacAddress = convertInterfaceMacAddress(mMacAddress);
        mAtherosMacAddress = convertAtherosMacAddress(mMacAddress);
        mDeviceName = devicename;        
    }
    
    P2pDeviceInfo(String type, String macAddr, String deviceName, int connectStatus, String ipAddress){
        mType = type;
        mMacAddress= macAddr;
        mDeviceName= deviceName;
        mConnectStatus = connectStatus;
        mIpAddress = ipAddress;
    }
    
    public String getType() {
        return mType;
    }

    public int getTypeIcon() {
        return mTypeIcon;
    }
    
    public String getMacAddress() {
        return mMacAddress;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public int getConnectStatus() {
        return mConnectStatus;
    }

    public String getIpAddress() {
        return mIpAddress;
    }
    public void setIpAddress(String ipAddress){
        mIpAddress = ipAddress;
    }

    
    public String getInterfaceMacAddress() {
        return mInterfaceMacAddress;
    }

    public String getAtherosMacAddress() {
        return mAtherosMacAddress;
    }

    
    public void setConnectStatus(int connectStatus) {
        mConnectStatus = connectStatus;
    }


    /**
     * Takes the number before the first hyphen as the category: 1 to 11 pick entry category-1, and
     * anything else picks entry 9. This includes a null type, a non-numeric prefix or an
     * out-of-range value. For "7-x-1" the result is ic_wifi_direct_displays, while "12-x-1" gives
     * ic_wifi_direct_telephone.
     */
    private int setTypeIcon() {
        // primaryDeviceType looks like "<category>-<OUI>-<subcategory>"
        int typeIndex = -1;
        String[] type= null;

        if (mType != null)
            type = mType.split("-");

        if (mType == null || type.length < 1) {
            DLog.e(TAGClass, "setTypeIcon", "Malformed primaryDeviceType");
            typeIndex = 9;
        } else {
            try {
                typeIndex = Integer.parseInt(type[0]);
            } catch (NumberFormatException e) {
                DLog.e(TAGClass, "setTypeIcon", "NumberFormatException", e);
                // A parse failure becomes -1 so the range check below sends it to the fallback
                // entry.
                typeIndex = -1;
            }
            if (  typeIndex < 1 || typeIndex > sDeviceTypeImages.length)
                typeIndex = 9;
            else
                typeIndex -= 1;
        }

        return sDeviceTypeImages[typeIndex];
    }

    // Get interface MAC address by toggling bit 0x80 of the fifth octet.
    private String convertInterfaceMacAddress(String hwAddr) {

        int data;
        Formatter partialMacAddr;

        partialMacAddr = new Formatter();
        try {
            // In a colon-separated "xx:xx:xx:xx:xx:xx" address, characters 12-13 are the fifth
            // octet. For example, "02:11:22:33:44:55" gives 0x44 ^ 0x80 = 0xc4 and becomes
            // "02:11:22:33:c4:55". Because XOR toggles, applying it twice restores the input, and
            // the replaced octet comes out lowercase.
            data = Integer.parseInt(hwAddr.substring(12, 14), 16);
            data ^= 0x80;
            partialMacAddr.format("%02x", data);
            hwAddr = hwAddr.substring(0, 12) + partialMacAddr.toString() + hwAddr.substring(14, hwAddr.length());
            partialMacAddr.close();
        } catch (NumberFormatException e) {
            DLog.e(TAGClass, "convertInterfaceMacAddress", "NumberFormatException", e);
            partialMacAddr.close();
        }

        return hwAddr;
    }
    
    // Get Atheros MAC address by setting bit 0x02 of the first octet.
    private String convertAtherosMacAddress(String hwAddr) {
        int data;
        Formatter partialMacAddr;
        
        partialMacAddr = new Formatter();
        try {
            // For example, a first octet "a0" becomes 0xa2, so "a0:11:..." turns into "a2:11:...".
            // An octet that already has the bit set, such as "02", keeps its value and is only
            // lowercased.
            data = Integer.parseInt(hwAddr.substring(0, 2), 16);
            data |= 0x02;
            partialMacAddr.format("%02x", data);
            hwAddr = partialMacAddr.toString() + hwAddr.substring(2, hwAddr.length());
            partialMacAddr.close();
        } catch (NumberFormatException e) {
            DLog.e(TAGClass, "convertAtherosMacAddress", "NumberFormatException", e);
            partialMacAddr.close();
        }

        return hwAddr;
    }
}
