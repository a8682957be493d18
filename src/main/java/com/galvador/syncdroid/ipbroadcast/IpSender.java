/*
 * Thread that announces this device's Wi-Fi IP address to a PC over UDP. run checks both addresses
 * and appends the device serial after a "|" when one is available. It then sends the same datagram
 * to six consecutive ports on the PC; errors are only logged.
 */
package com.galvador.syncdroid.ipbroadcast;

import android.os.Build;

import com.galvador.syncdroid.AppGlobals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class IpSender extends Thread {
    private String pcAddress = null;

    public IpSender(String name, String pcAddress) {
        super(name);
        this.pcAddress = pcAddress;
    }

    @Override
    public void run() {
        super.run();
        AppGlobals.writeLog("sending ip");
        String ip = AppGlobals.getWifiIpAddress();
        // Rejects a missing address or one shorter than 4 characters before anything is sent.
        if (ip == null || ip.length() < 4) {
            AppGlobals.writeLog("device ip err. " + ip);
            return;
        }
        // The PC address must also contain a dot, so a hostname without one is rejected.
        if (pcAddress == null || pcAddress.length() < 4 || !pcAddress.contains(".")) {
            AppGlobals.writeLog("pc ip err. " + pcAddress);
            return;
        }

        String deviceId = Build.SERIAL;
        if (deviceId != null) {
            ip += "|" + deviceId;
        }

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            byte[] buffer = ip.getBytes();
            // i runs from 0 to 5, so ports 8225 through 8230 each get one copy of the payload.
            for (int i = 0; i <= 5; ++i) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(pcAddress), 8225 + i);
                socket.send(packet);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppGlobals.writeLog(e.getMessage());
        } finally {
            // Closed in finally so the socket is released even when resolving the host or sending
            // fails.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
