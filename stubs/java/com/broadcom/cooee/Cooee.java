package com.broadcom.cooee;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Wi-Fi "easy setup" sender of the Wi-Fi chip maker's SDK (a jar backed by a
 * native library, not served). The real sender encodes the home network's name and password, and
 * the phone's IP address, into packets that a robot not yet on any network picks up from the air.
 * Here there is no air: send(...) hands the same three values to the robot stand-in over loopback,
 * as one UDP datagram holding the UTF-8 JSON {"ssid":..,"password":..,"ip":..} (ip as the int the
 * caller passes), to the host:port in the system property hugo.cooee.addr. When that setting is
 * absent nothing is sent. Like the real sender each call takes the packet interval set by
 * SetPacketInterval, so a caller that calls send in a loop sends once per interval.
 */
public class Cooee {

    private static final String ADDR_PROPERTY = "hugo.cooee.addr";

    private static volatile int packetInterval = 0;
    private static DatagramSocket socket;

    public static void SetPacketInterval(int interval) {
        packetInterval = interval;
    }

    public static void send(String ssid, String password, int ip) {
        String addr = System.getProperty(ADDR_PROPERTY);
        if (addr != null && addr.lastIndexOf(':') > 0) {
            int colon = addr.lastIndexOf(':');
            try {
                JSONObject json = new JSONObject();
                json.put("ssid", ssid);
                json.put("password", password);
                json.put("ip", ip);
                byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
                InetAddress host = InetAddress.getByName(addr.substring(0, colon));
                int port = Integer.parseInt(addr.substring(colon + 1).trim());
                synchronized (Cooee.class) {
                    if (socket == null || socket.isClosed()) {
                        socket = new DatagramSocket();
                    }
                    socket.send(new DatagramPacket(data, data.length, host, port));
                }
            } catch (JSONException | IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        try {
            Thread.sleep(packetInterval);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
