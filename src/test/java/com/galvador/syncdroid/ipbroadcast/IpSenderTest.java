package com.galvador.syncdroid.ipbroadcast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** IpSender announces the phone's address to the PC address it is given. */
@RunWith(RobolectricTestRunner.class)
public class IpSenderTest {

    @Test
    public void datagramWithAddressAndSerialReachesTheListener() throws Exception {
        // the PC listens on one of ports 8225-8230; the first one free here stands in for it
        DatagramSocket pc = null;
        for (int port = 8225; pc == null; port++) {
            try {
                pc = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
            } catch (java.net.BindException busy) {
                if (port == 8230) throw busy;
            }
        }
        try {
            pc.setSoTimeout(20000);
            IpSender sender = new IpSender("ip", "127.0.0.1");
            sender.start();
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            pc.receive(packet);
            sender.join(20000);
            assertEquals("0.0.0.0|" + android.os.Build.SERIAL,
                    new String(packet.getData(), 0, packet.getLength()));
        } finally {
            pc.close();
        }
    }
}
