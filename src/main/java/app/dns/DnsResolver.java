/*
 * Sends a DNS query to port 53 of one server and returns the answer as a DnsResult. queryUdp and
 * queryTcp are static; each opens its own socket with 5-second timeouts, closes it in a finally
 * block and rejects a reply whose id differs from the query's. queryWithFallback tries UDP first.
 * It falls back to TCP when the UDP attempt threw or its reply is marked truncated. It collects
 * the exceptions from both attempts and passes them to ErrorThrower.throwAll if TCP fails too.
 */
package app.dns;

import androidx.datastore.preferences.protobuf.ErrorThrower;

import base.DnsMessageBase;

import errors.IdMismatchException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import message.DnsMessage;

import result.DnsResult;

public final class DnsResolver extends DnsMessageBase {
    public static final Logger logger = Logger.getLogger(DnsResolver.class.getName());

    public static DnsMessage queryUdp(DnsMessage dnsMessage, InetAddress address) throws IOException {
        byte[] query = dnsMessage.toBytes();
        DatagramPacket dp = new DatagramPacket(query, query.length, address, 53);

        // Replies longer than 1024 bytes are cut to this size by the receive call.
        byte[] receiveData = new byte[1024];
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(5000);

            socket.send(dp);

            DatagramPacket incomingPacket = new DatagramPacket(receiveData, receiveData.length);
            socket.receive(incomingPacket);

            // getData returns the whole 1024-byte buffer, not just the received length, so
            // DnsMessage is given any unused trailing bytes as well.
            byte[] data = incomingPacket.getData();
            DnsMessage response = new DnsMessage(data);

            // The id links the reply to this query; any other id raises IdMismatchException
            // instead of returning the reply.
            if (response.id != dnsMessage.id) {
                throw new IdMismatchException(dnsMessage, response);
            } else return response;
        } finally {
            // socket stays null when the DatagramSocket constructor throws, so there is nothing to
            // close.
            if (socket != null)
                socket.close();
        }
    }

    public static DnsMessage queryTcp(final DnsMessage message, InetAddress address) throws IOException {
        Socket socket = null;
        try {
            socket = new Socket();
            // 5000 ms bounds the connect; the following setSoTimeout bounds each later read
            // separately.
            socket.connect(new InetSocketAddress(address, 53), 5000);
            socket.setSoTimeout(5000);
            DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
            // Over TCP the message is preceded by its two-byte length
            byte[] buf = message.toBytes();
            // writeShort keeps only the low 16 bits, so a message over 65535 bytes would get a
            // wrapped length prefix.
            dout.writeShort(buf.length);
            dout.write(buf);
            dout.flush();

            DataInputStream din = new DataInputStream(socket.getInputStream());
            // The prefix is read unsigned, so lengths from 0 to 65535 are accepted.
            int inLength = din.readUnsignedShort();
            byte[] in = new byte[inLength];
            // readFully blocks until all inLength bytes arrive, or fails on end of stream or on
            // the read timeout.
            din.readFully(in);
            DnsMessage response = new DnsMessage(in);
            if (response.id != message.id) {
                throw new IdMismatchException(message, response);
            }
            return response;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public final DnsResult queryWithFallback(final DnsMessage message, final InetAddress address) {
        // At most two entries: one from the UDP attempt and one from the TCP attempt.
        final var exceptions = new ArrayList<IOException>(2);
        DnsMessage dnsMessage = null;
        try {
            dnsMessage = queryUdp(message, address);
        } catch (IOException e) {
            exceptions.add(e);
        }
        // A UDP reply is used only when it arrived and its truncated flag is clear; otherwise the
        // query is repeated over TCP.
        if (dnsMessage != null && !dnsMessage.truncated) {
            return new DnsResult(dnsMessage, 5);
        }
        // UDP failed or the answer did not fit, so ask again over TCP
        logger.log(Level.FINE, "Fallback to TCP because {0}", dnsMessage != null ? "response is truncated" : exceptions.get(0));
        try {
            dnsMessage = queryTcp(message, address);
        } catch (IOException e) {
            exceptions.add(e);
            // Both exceptions are passed on together, so the caller sees the UDP failure as well
            // as the TCP one.
            ErrorThrower.throwAll(exceptions);
        }
        return new DnsResult(dnsMessage, 5);
    }
}
