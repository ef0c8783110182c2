/*
 * Stand-in for a network printer and scanner (a device these machines lack): its SNMP agent (UDP 161), enough for
 * the app's SNMPSearch: a GET (SNMPv1 or v2c, community from the settings) of ifPhysAddress.1 (the MAC) and
 * ppmPrinterIEEE1284DeviceId.1 (the IEEE-1284 device ID). Other objects are unknown (noSuchName in v1, noSuchObject
 * in v2c). The reply is sent from the address the printer reports when that address is one of this machine's, so
 * the searcher, which takes the printer's address from the reply's source, sees that address.
 */
package stubs.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

final class SnmpAgent extends Bjnp.DatagramEndpoint {
    static final OID IF_PHYS_ADDRESS_1 = new OID("1.3.6.1.2.1.2.2.1.6.1");
    static final OID PPM_PRINTER_IEEE1284_DEVICE_ID_1 = new OID("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1");

    SnmpAgent(StandInPrinter printer, String bind, int port) throws IOException {
        super(printer, "snmp", bind, port);
    }

    /** The response message, or null for anything but a GET with the right community. */
    @Override
    byte[] answer(byte[] datagram, DatagramPacket packet) throws IOException {
        BERInputStream in = new BERInputStream(ByteBuffer.wrap(datagram));
        BER.MutableByte type = new BER.MutableByte();
        BER.decodeHeader(in, type);
        Integer32 version = new Integer32();
        version.decodeBER(in);
        OctetString community = new OctetString();
        community.decodeBER(in);
        if (version.getValue() != SnmpConstants.version1 && version.getValue() != SnmpConstants.version2c) {
            return null;
        }
        if (!community.toString().equals(printer.setting("snmp.community"))) {
            return null;
        }
        PDU request = new PDU();
        request.decodeBER(in);
        if (request.getType() != PDU.GET) {
            return null;
        }
        PDU response = response(request);
        for (int i = 0; i < request.size(); i++) {
            OID oid = request.get(i).getOid();
            if (oid.equals(IF_PHYS_ADDRESS_1)) {
                response.add(new VariableBinding(oid, new OctetString(printer.mac())));
            } else if (oid.equals(PPM_PRINTER_IEEE1284_DEVICE_ID_1)) {
                response.add(new VariableBinding(oid, new OctetString(printer.identity())));
            } else if (version.getValue() == SnmpConstants.version2c) {
                response.add(new VariableBinding(oid, Null.noSuchObject));
            } else {
                // v1: the request's bindings come back with the error and the index of the first unknown object
                response = response(request);
                for (VariableBinding binding : request.getVariableBindings()) {
                    response.add(binding);
                }
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        version.encodeBER(body);
        community.encodeBER(body);
        response.encodeBER(body);
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        BER.encodeHeader(message, BER.SEQUENCE, body.size());
        body.writeTo(message);
        printer.log("SNMP answered to " + packet.getSocketAddress());
        return message.toByteArray();
    }

    private static PDU response(PDU request) {
        PDU response = new PDU();
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        return response;
    }

    /** Sends from the reported address when this machine has it, else from the agent's socket. */
    @Override
    void send(DatagramPacket reply) throws IOException {
        DatagramSocket from;
        try {
            from = new DatagramSocket(new InetSocketAddress(printer.setting("address"), 0));
        } catch (IOException e) {
            super.send(reply);
            return;
        }
        try {
            from.send(reply);
        } finally {
            from.close();
        }
    }
}
