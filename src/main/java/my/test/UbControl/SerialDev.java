package my.test.UbControl;

import com.evtarel.uartjni.UartJNI;
import com.evtarel.uartjni.UartJNIListener;

import java.io.IOException;
import java.io.OutputStream;

public class SerialDev implements UartJNIListener {

	UartJNI driver;

	UB_Item UB_Items[];

	static int RELAY = 0x1;
	static int SENSOR = 0x2;
	/**
	 * These work out to 5, 6, 7 and 8. They must stay nonzero, because 0 means "no command" in
	 * operate_send and ends the command lists.
	 */
	static int ON = RELAY + 4;
	static int OFF = RELAY + 5;
	static int OPEN = RELAY + 6;
	static int CLOSE = RELAY + 7;

	static int TMP = 2;
	static int HUM = 3;
	static int CDS = 4;
	static int PIR = 3;
	static int REED = 4;
	static int GASS = 5;
	static int ALL = 5;

	static int MAX_SEND_BUF = 22;
	static int MAX_RECV_BUF = 40;
	static int MAX_READ_BUF = 40;

	static int GID = 0x27;

	static int MAX_CMD_PER_ITEM = 4;
	static int MAX_FLAG_PER_ITEM = MAX_CMD_PER_ITEM;
	static int MAX_ITEM_LENGTH = 30;
	
	static int TOILET_LIGHT = 0x41;
	static int LIVING_ROOM_FIRST_LIGHT = 0x3F;
	static int ROOM_FIRST_LIGHT = 0x3D;
	static int LIVING_ROOM_SECOND_LIGHT = 0x40;
	static int ROOM_SECOND_LIGHT = 0x3E;
	static int TV_POWER = 0x58;
	static int REFRIGERATOR_POWER = 0x53;
	static int VENTILATION_FAN_POWER = 0x5e;
	static int AIR_CONDITIONER_POWER = 0x54;
	static int ROOM_FIRST_POWER = 0x51;
	static int ROOM_SECOND_POWER = 0x52;
	static int DOORLOCK = 0x1F;
	static int GASS_BREAKER = 0x33;
	static int CURTAIN = 0x29;
	static int MOVING_DETECTION = 0x1;
	static int WINDOW_OPEN_DETECTION = 0x0B;
	static int GASS_DETECTION = 0x65;

	/* for packet process */
	byte packet[] = new byte[100];
	int pt;

	UartJNIListener mainActivity;
	
	int SEND_PACKET[] = new int[MAX_SEND_BUF];
	
	boolean start = false;

	public SerialDev() {
		/* Create DEVICE */
		driver = new UartJNI();
		driver.setListener(this);
		this.createItems();
	}
	
	public void setListener(UartJNIListener listener) {
		mainActivity = listener;
	}
	
	/**
	 * Builds frames delimited by 0x7E from one byte per call. Bytes outside a frame are dropped,
	 * and the listener gets the frame with both delimiters. Two delimiters in a row start a frame,
	 * so a port opened in the middle of a frame finds the next one.
	 */
	@Override
	public void onReceive(byte[] buffer, int size) {
		if (size > 0) {
			if (start && pt >= packet.length) {
				/* frame does not fit into the packet buffer: discard it */
				start = false;
				pt = 0;
			}

			if (buffer[0] == 0x7E && !start) {
				start = true;
				packet[pt++] = buffer[0];
			} else if (buffer[0] == 0x7E && start && pt == 1) {
				/* two delimiters in a row: the first ended a frame caught in part, the second starts the next */
			} else if (buffer[0] == 0x7E && start) {
				start = false;
				packet[pt++] = buffer[0];
				
				if (mainActivity != null) {
					// The listener gets a copy because packet is reused for the next frame.
					byte[] sendPacket = new byte[pt];
					for (int i = 0 ; i < pt ; i++) {
						sendPacket[i] = packet[i];
					}
					mainActivity.onReceive(sendPacket, pt);
				}					
				
				pt = 0;				
			} else if (start) {
				packet[pt++] = buffer[0];
			}
		}
	}

	/* OPEN, CLOSE , ON, OFF */
	public void operate(String item, String op) {
		int cmd = 0;

		// An item of "OPEN" or "CLOSE" only opens or closes the port. cmd stays 0, so operate_send
		// does nothing, as it does for an unknown op.
		if (item.equals("OPEN"))
			driver.portOpen();
		else if (item.equals("CLOSE"))
			driver.portClose();
		else if (op.equals("ON"))
			cmd = ON;
		else if (op.equals("OFF"))
			cmd = OFF;
		else if (op.equals("OPEN"))
			cmd = OPEN;
		else if (op.equals("CLOSE"))
			cmd = CLOSE;

		operate_send(item, cmd);
	}

	public void operate_send(String target, int cmd) {
		if (cmd == 0)
			return;

		boolean found = false;
		int i, j;
		UB_Item the_item = UB_Items[0];
		int flag;

		/* search target device */
		for (i = 0; i < UB_Items.length; i++) {
			the_item = UB_Items[i];

			if (the_item.id == 0)
				break;

			if (the_item.name.equals(target)) {
				found = true;
				break;
			}
		}
		
		if (found == false)
			return;
		
		/* check valid command */
		for (j = 0; j < MAX_CMD_PER_ITEM; j++) {
			if (the_item.cmd[j] == cmd)
				break;
				
			if (the_item.cmd[j] == 0)
				break;
		}

		// If j reached MAX_CMD_PER_ITEM, all four slots were checked without a match.
		if (j == MAX_CMD_PER_ITEM || the_item.cmd[j] == 0)
			return;
		
		// A nonzero flag[1] means there is one flag per command slot; otherwise flag[0] applies to
		// every command. For example, CURTAIN ON matches at j=1, so the frame takes flag[1] = 5, while
		// every light gets flag[0] = 1.
		if (the_item.flag[1] != 0)
			flag = the_item.flag[j];
		else
			flag = the_item.flag[0];
		
		// 22 entries, equal to MAX_SEND_BUF. Bytes 7 to 11 are overwritten below, and both ends
		// are 0x7E, the same delimiter the receiver looks for.
		int SEND_PACKET[] = { 0x7E, 0x42, 0xFF, 0xFF,
				GID, GID, 0x0C, /* TO ADDR */
				0x00, 0x00, 0x00, 0x00, 0x00, /* ST, EP */
				0x48, 0x41, 0x4E, 0x42, 0x41, 0x43, 0x4B,
				0x00, 0x00,
				0x7E };

		byte SDATA[] = new byte[MAX_SEND_BUF];
		for (i = 0; i < MAX_SEND_BUF; i++) {
			SDATA[i] = (byte)SEND_PACKET[i];
		}

		SDATA[7] = (byte) the_item.id;
		SDATA[8] = 1; /* value 1 */
		SDATA[9] = (byte) flag; /* command type */
		SDATA[10] = (byte) cmd; /* start value */
		SDATA[11] = (byte) cmd; /* end value */		


		OutputStream ops = driver.getOutputStream();
		// The port is closed while the activity is paused or the device is missing; nothing is
		// sent then.
		if (ops == null)
			return;
		try {
			ops.write(SDATA);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void createItems() {
		// The same array objects are shared by several items, so changing one item's cmd or flag
		// changes them all.
		int ONOFF[] = { ON, OFF, 0, 0 };
		int RELAYS[] = { RELAY, 0, 0, 0 };
		int OPENCLOSE[] = { OPEN, CLOSE, 0, 0 };
		int ONOPEN[] = { ON, OPEN, 0, 0 };
		int OFFON[] = { OFF, ON, 0, 0 };
		int OFFON11[] = { OFF, ON, 1, 1 };
		int ZEROS[] = { 0, 0, 0, 0 };

		UB_Items = new UB_Item[18];

		UB_Items[0] = new UB_Item("TOILET_LIGHT",
				TOILET_LIGHT, ONOFF, RELAYS);
		UB_Items[1] = new UB_Item(
				"LIVING_ROOM_FIRST_LIGHT", LIVING_ROOM_FIRST_LIGHT, ONOFF, RELAYS);
		UB_Items[2] = new UB_Item("ROOM_FIRST_LIGHT",
				ROOM_FIRST_LIGHT, ONOFF, RELAYS);
		UB_Items[3] = new UB_Item(
				"LIVING_ROOM_SECOND_LIGHT", LIVING_ROOM_SECOND_LIGHT, ONOFF, RELAYS);
		UB_Items[4] = new UB_Item("ROOM_SECOND_LIGHT",
				ROOM_SECOND_LIGHT, ONOFF, RELAYS);
		UB_Items[5] = new UB_Item("TV_POWER",
				TV_POWER, ONOFF, RELAYS);
		UB_Items[6] = new UB_Item("REFRIGERATOR_POWER",
				REFRIGERATOR_POWER, ONOFF, RELAYS);
		UB_Items[7] = new UB_Item("VENTILATION_FAN_POWER",
				VENTILATION_FAN_POWER, ONOFF, RELAYS);
		UB_Items[8] = new UB_Item("AIR_CONDITIONER_POWER",
				AIR_CONDITIONER_POWER, ONOFF, RELAYS);
		UB_Items[9] = new UB_Item("ROOM_FIRST_POWER",
				ROOM_FIRST_POWER, ONOFF, RELAYS);
		UB_Items[10] = new UB_Item("ROOM_SECOND_POWER",
				ROOM_SECOND_POWER, ONOFF, RELAYS);
		UB_Items[11] = new UB_Item("DOORLOCK",
				DOORLOCK, ONOPEN, RELAYS);
		UB_Items[12] = new UB_Item("GASS_BREAKER",
				GASS_BREAKER, OPENCLOSE, OPENCLOSE);
		UB_Items[13] = new UB_Item("CURTAIN",
				CURTAIN, OFFON, OFFON);
		UB_Items[14] = new UB_Item("MOVING_DETECTION",
				MOVING_DETECTION, OFFON11, OFFON11);
		UB_Items[15] = new UB_Item("WINDOW_OPEN_DETECTION",
				WINDOW_OPEN_DETECTION, OFFON11, OFFON11);
		UB_Items[16] = new UB_Item("GASS_DETECTION",
				GASS_DETECTION, OFFON11, OFFON11);
		UB_Items[17] = new UB_Item("ENDOFLIST", 0,
				ZEROS, ZEROS);
	}

	public class UB_Item {
		int id; /* Device ID */
		int cmd[]; /* command codes */
		int flag[]; /* command flag */
		String name;

		public UB_Item(String Name, int Id, int[] Cmd, int[] Flag) {
			this.name = Name;
			this.id = Id;
			this.cmd = Cmd;
			this.flag = Flag;
		}

	}
}
