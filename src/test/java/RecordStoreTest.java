/*
 * Each test deletes the "legend" store and builds a fresh screen, then calls syncRecordStore with
 * a slot argument. Slots 1 and 2 write a full save, -99 loads one, and -1 writes only the two flag
 * bytes. layout builds the expected bytes with DataOutputStream, so shorts are big-endian. record
 * requires exactly one record in the store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** DungeonScreen.syncRecordStore: the save record "legend", read and written directly. */
public class RecordStoreTest {
	/**
	 * Seventeen stats, with -10 and -1 among them, so sign handling shows in the round trip.
	 */
	static final short[] STATS = {7, 3, 480, 500, 55, 60, 600, 610, 8, 9, -10, 11, 12, 2, 14, 300, -1};
	Object s;

	@BeforeClass
	public static void start() throws Exception {
		Game.start("");
		// the running game reads its settings record before it leaves state 0
		assertTrue(Game.waitFor("screenState", 1, 10000));
	}

	@Before
	public void emptyStoreAndFreshScreen() throws Exception {
		// The store may not exist yet; deleting it when present gives each test an empty store.
		try {
			RecordStore.deleteRecordStore("legend");
		} catch (RecordStoreNotFoundException none) {
		}
		s = Game.newScreen();
		Game.call(s, "initAssets");
	}

	boolean sync(int slot) throws Exception {
		return (Boolean) Game.call(s, "syncRecordStore", slot);
	}

	static byte[] record() throws Exception {
		// Opens without creating, so a test without a save fails here rather than reading an empty
		// store.
		RecordStore rs = RecordStore.openRecordStore("legend", false);
		try {
			assertEquals(1, rs.getNumRecords());
			return rs.enumerateRecords(null, null, false).nextRecord();
		} finally {
			rs.closeRecordStore();
		}
	}

	static void store(byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("legend", true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	/** The documented layout of a full save. */
	static byte[] layout(int attack, int move, int slot, int stage, int x, int y, short[] stats, byte[] flags,
			byte[] combo) throws Exception {
		// Flags, slot and stage take one byte each, then the position as two shorts, then the
		// stats. Skill bytes follow, then the combo length and the combo itself. For example, x =
		// -300 is written as 0xFE 0xD4.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeByte(attack);
		o.writeByte(move);
		o.writeByte(slot);
		o.writeByte(stage);
		o.writeShort(x);
		o.writeShort(y);
		for (short v : stats)
			o.writeShort(v);
		o.write(flags);
		o.writeByte(combo.length);
		o.write(combo);
		return b.toByteArray();
	}

	void setState(boolean attack, boolean move) throws Exception {
		Game.set(s, "canAttack", attack);
		Game.set(s, "canMove", move);
		// savedStage becomes the stage byte of the record, and the two flags become bytes 0 and 1.
		Game.set(s, "savedStage", 4);
		Game.set(s, "posX", -300);
		Game.set(s, "posY", 1234);
		System.arraycopy(STATS, 0, Game.shortField(s, "heroStats"), 0, STATS.length);
		Game.set(s, "learntSkills", new byte[] {1, -2, 3, 4});
		Game.set(s, "comboMoves", new byte[] {-22, -23, 5});
	}

	@Test
	public void saveWritesFlagsSlotStagePositionStatsAndComboList() throws Exception {
		setState(false, true);
		// The argument 2 becomes the slot byte. canAttack false writes 0 and canMove true writes
		// 1.
		assertTrue(sync(2));
		assertArrayEquals(layout(0, 1, 2, 4, -300, 1234, STATS, new byte[] {1, -2, 3, 4}, new byte[] {-22, -23, 5}),
				record());
	}

	@Test
	public void loadRestoresSlotStagePositionStatsAndComboListButNotTheFlags() throws Exception {
		store(layout(0, 0, 3, 5, 400, -20, STATS, new byte[] {9, 8, -7, 6}, new byte[] {-22, -21, -20, -19, 1}));
		// Slot byte 3 becomes stageIndex and stage byte 5 becomes savedStage. Flag bytes 0 and 0
		// still leave both flags true afterwards.
		assertTrue(sync(-99));
		assertEquals(3, Game.num(s, "stageIndex"));
		assertEquals(5, Game.num(s, "savedStage"));
		assertEquals(400, Game.num(s, "posX"));
		assertEquals(-20, Game.num(s, "posY"));
		assertArrayEquals(STATS, (short[]) Game.get(s, "heroStats"));
		assertArrayEquals(new byte[] {9, 8, -7, 6}, (byte[]) Game.get(s, "learntSkills"));
		assertArrayEquals(new byte[] {-22, -21, -20, -19, 1}, (byte[]) Game.get(s, "comboMoves"));
		assertEquals(true, Game.get(s, "canAttack"));
		assertEquals(true, Game.get(s, "canMove"));
	}

	@Test
	public void flagsAloneArePatchedIntoTheRecordAndAFullSaveKeepsThem() throws Exception {
		setState(false, true);
		// With no record yet, -1 creates one of just the two flag bytes.
		assertTrue(sync(-1));
		assertArrayEquals(new byte[] {0, 1}, record());
		setState(true, false);
		// The full save replaces the two-byte record instead of adding one; record asserts a
		// single entry.
		assertTrue(sync(1));
		byte[] saved = layout(0, 1, 1, 4, -300, 1234, STATS, new byte[] {1, -2, 3, 4}, new byte[] {-22, -23, 5});
		assertArrayEquals(saved, record());
		// A second -1 rewrites only bytes 0 and 1 and leaves the rest of the full save in place.
		assertTrue(sync(-1));
		saved[0] = 1;
		saved[1] = 0;
		assertArrayEquals(saved, record());
	}
}
