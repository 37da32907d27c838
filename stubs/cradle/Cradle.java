/*
 * Stand-in for the cradle, a device that is not here. It listens on UDP 127.0.0.1:5000 and answers
 * every frame of the app as the cradle does, printing one line per frame. It holds the six
 * configuration bytes in frame order: LED status, LED value, sensor status, sensor value, remote
 * status, power value; their start values may be given as arguments:
 *
 *   java stubs/cradle/Cradle.java 0 20 1 40 0 60
 */
package cradle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cradle extends Thread
{
   public final int[] config = new int[6];
   /** Every frame received, in order, each added once it is answered. */
   public final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();

   private final DatagramSocket socket;
   private int ioEvents;
   private int notifications;

   public Cradle(int... start) throws SocketException
   {
      System.arraycopy(start, 0, config, 0, start.length);
      socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5000));
   }

   @Override
   public void run()
   {
      byte[] buffer = new byte[64];
      while (true)
      {
         DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
         try
         {
            socket.receive(packet);
            byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
            byte[] reply = answer(frame);
            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            frames.add(frame);
            System.out.println(describe(frame));
         }
         catch (IOException e)
         {
            return; // closed
         }
      }
   }

   private synchronized byte[] answer(byte[] frame)
   {
      int command = frame[0] & 0xFF;
      switch (command)
      {
         case 0xF1:
            return reply(command, config);
         case 0xF8:
            for (int i = 0; i < config.length; i++)
               config[i] = frame[1 + i] & 0xFF;
            notifications++;
            return reply(command, config);
         case 0xF7:
            ioEvents++;
            return reply(command);
         case 0xF2:
            int[] counts = { ioEvents >> 16, ioEvents >> 8, ioEvents, notifications >> 8, notifications };
            ioEvents = 0;
            notifications = 0;
            return reply(command, counts);
         default:
            return reply(command);
      }
   }

   private static byte[] reply(int command, int... values)
   {
      byte[] reply = new byte[1 + values.length];
      reply[0] = (byte) command;
      for (int i = 0; i < values.length; i++)
         reply[1 + i] = (byte) values[i];
      return reply;
   }

   /** The command, its six bytes and the sender's MAC, e.g. "F8 00 14 01 28 00 3C from 02:1A:2B:3C:4D:5E". */
   private static String describe(byte[] frame)
   {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < frame.length; i++)
         line.append(i == 7 ? " from " : i == 0 ? "" : i > 7 ? ":" : " ").append(String.format("%02X", frame[i]));
      return line.toString();
   }

   public void close()
   {
      socket.close();
   }

   public static void main(String[] args) throws SocketException
   {
      int[] start = new int[args.length];
      for (int i = 0; i < args.length; i++)
         start[i] = Integer.parseInt(args[i]);
      Cradle cradle = new Cradle(start);
      System.out.println("Cradle stand-in listening on 127.0.0.1:5000 with " + Arrays.toString(cradle.config));
      cradle.run();
   }
}
