// Stand-in for the machine's board (a device, not rebuilt): it listens on UDP 5554 and answers each packet to
// the sender's address, port 6554, with "50,60,<the packet's seguranca field>,C", echoing the safety state.
// It runs in a network namespace of its own (README), since MainActivity binds local port 5554 itself.
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class Board {

    public static void main(String[] args) throws Exception {
        try (DatagramSocket socket = new DatagramSocket(5554)) {
            byte[] buffer = new byte[64];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // 30,40,sobe,desce,avanca_car,recuo_car,avanca_desc,recuo_desc,seguranca,1,C
                String[] fields = new String(packet.getData(), 0, packet.getLength()).split(",");
                if (fields.length < 9) {
                    continue;
                }
                byte[] reply = ("50,60," + fields[8] + ",C").getBytes();
                // MainActivity opens port 6554 only after its send.
                Thread.sleep(20);
                socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 6554));
            }
        }
    }
}
