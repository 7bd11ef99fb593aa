/*
 * Loads and draws a tile map, saves and restores game state in a record store, and reads packed
 * resource files. openArchive reads a table of 4-byte end offsets and leaves a stream at one
 * entry. loadLevelCells uses that stream to decode a level into tile sizes and one byte per cell,
 * the format drawTiles reads from mapData to draw only the tiles the camera can see. initAssets
 * must allocate the state arrays before syncRecordStore runs, because the save format writes and
 * reads exactly as many values as those arrays hold. collidesWith tests a point against a
 * wedge-shaped area scaled from cells to pixels, and sortByDepth orders rows by their element 4.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class DungeonScreen extends GameCanvas {

/**
 * Picks the row of doorOffsets that collidesWith scales into a pixel area.
 */
private byte mode;

private String[] imageNames = { "", "f2.png" };

private boolean active;

/**
 * Pixel data for drawPixels; drawTiles uses its second-to-last element as the scan length.
 */
private short[] frames;

/**
 * One byte per cell in row-major order, with -1 for an empty cell; bits 0 to 5 and bits 6 and 7
 * are packed as loadLevelCells builds them.
 */
private byte[] mapData;

private short tileWidth;

private short tileHeight;

private short mapColumns;

private short mapRows;

private short mapWidth;

private short mapHeight;

/**
 * Set by openArchive to the entry table of 4-byte big-endian end offsets, and set to null by
 * loadLevelCells after it reads one entry.
 */
private byte[] byteTable;

/**
 * openArchive overwrites this with the entry count of the last archive it opened.
 */
private int frame = 0;

private boolean loaded;

private final byte[][] animFramesA = new byte[][] {
      { 0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4 },
      { 1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4 },
      { 2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4 },
      { 5, 3 } 
};

private short cycleRef;

private short pageIndex = -1;

private byte savedStage = -1;

private byte saveSlot = -1;

private boolean canMove = true;

private boolean canAttack = true;

/**
 * Entry index spans from the end offset of entry index-1 (0 for the first entry) to its own end
 * offset, so its length is end[index] - end[index-1]. The index must be below the entry count, or
 * the table lookup goes past the array.
 */
private final byte[] loadLevelCells(int index) throws Exception {
    DataInputStream dataInput = openArchive("m.bin", index);
    int offset = (index > 0) ? readValue(byteTable, (index - 1) * 4, false) : 0;
    byte[] levelData = new byte[readValue(byteTable, index * 4, false) - offset];
    dataInput.readFully(levelData);
    dataInput.close();
    byteTable = null;
    int pointer = 3;
    // Bytes 3 to 10 hold four big-endian 16-bit values: columns, rows, tile width and tile height;
    // the cell words start at byte 11, which is why pointer ends up at 3 + 8.
    this.mapColumns = (short) readValue(levelData, 3, true);
    this.mapRows = (short) readValue(levelData, 5, true);
    this.tileWidth = (short) readValue(levelData, 7, true);
    this.tileHeight = (short) readValue(levelData, 9, true);
    this.mapWidth = (short) (this.mapColumns * this.tileWidth);
    this.mapHeight = (short) (this.mapRows * this.tileHeight);
    pointer += 8;
    byte[] result = new byte[mapColumns * mapRows];
    int i = 0;
    while (i < result.length) {
        short temp;
        // readValue returns 65535 for 0xFFFF, and the short cast turns that into -1, the
        // empty-cell marker.
        if ((temp = (short) readValue(levelData, pointer, true)) == -1) {
            result[i] = -1;
        } else {
            // The byte cast keeps the low 8 bits, and the OR moves bits 14 and 15 down to bits 6
            // and 7; for example, 0x4005 becomes 5 | 0x40 = 0x45.
            result[i] = (byte) (temp & 16383);
            result[i] |= ((temp & -16384) >> 8);
        }
        i++;
        pointer += 2;
    }
    return result;
}

private final void drawTiles() {
    int tx, ty, offset, tileType;
    // Starts one tile left of the camera so the first increment puts column 0 at -cameraX.
    tx = -super.cameraX - this.tileWidth;
    for (int i = 0; i < this.mapColumns; ++i) {
        ty = -super.cameraY - this.tileHeight;
        tx += this.tileWidth;
        // Columns wholly left of the clip are skipped; once a column starts past clipWidth, every
        // later column lies further right, so the method returns.
        if (tx + this.tileWidth < 0) {
            continue;
        } else if (tx > super.clipWidth) {
            return;
        }
        // Starting at i - columns and adding columns for each row gives i + j * columns; with 10
        // columns, i = 3 and j = 2, that is 23, the row-major cell.
        offset = i - this.mapColumns;
        for (int j = 0; j < this.mapRows; ++j) {
            ty += this.tileHeight;
            offset += this.mapColumns;
            if (ty + this.tileHeight < 0) {
                continue;
            } else if (ty > super.clipHeight) {
                break;
            }
            // low six bits hold the tile index, bits 6 and 7 select the transform
            if (this.mapData[offset] != -1 && (tileType = this.mapData[offset] & 0x3F) >= 0) {
                int trans = 0;
                // With both bits set, the transform is the sum of the two single-bit values: 8192
                // + 16384 = 24576.
                if (((this.mapData[offset] >> 6) & 1) == 1 && ((this.mapData[offset] >> 7) & 1) == 1) {
                    trans = 24576;
                } else if (((this.mapData[offset] >> 6) & 1) == 1) {
                    trans = 8192;
                } else if (((this.mapData[offset] >> 7) & 1) == 1) {
                    trans = 16384;
                }
                // The source x is tileType * tileWidth, so tiles sit side by side in one strip of
                // frames; the target is shifted by viewX and viewY.
                super.directGraphics.drawPixels(this.frames, true, tileType * this.tileWidth, frames[this.frames.length - 2], tx + super.viewX, ty + super.viewY, this.tileWidth, this.tileHeight, trans, 4444);
            }
        }
    }
}

/**
 * An index of -1 or 0 skips nothing, so the stream stays at the first entry; a larger index skips
 * to the end offset of entry index-1.
 */
private final DataInputStream openArchive(String file, int index) throws Exception {
    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(file)));
    this.frame = dataInput.readUnsignedShort();
    this.byteTable = new byte[this.frame * 4];
    dataInput.readFully(this.byteTable, 0, this.frame * 4);
    int offset = 0;
    if (index != -1 && index > 0) {
        offset = readValue(this.byteTable, (index - 1) * 4, false);
    }
    dataInput.skip(offset);
    return dataInput;
}

/**
 * Reads big-endian unsigned bytes; for example, 0x01 0x2C gives 300 in 16-bit mode. The 32-bit
 * form goes negative when the top bit is set.
 */
private static int readValue(byte[] data, int offset, boolean is16Bit) {
    if (is16Bit) {
        return ((data[offset] & 255) << 8) + ((data[offset + 1] & 255));
    }
    return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + ((data[offset + 3] & 255));
}

/**
 * The point must lie strictly between x1 and x2, and at each end its vertical distance times 2
 * must be below its horizontal distance from that end. For x1 = 0, y1 = y2 = 0, x2 = 100, the
 * point (50, 20) passes because 40 < 50, but (10, 20) fails because 40 < 10 is false.
 */
private static boolean isHitBox(int ox, int oy, int x1, int y1, int x2, int y2) {
    if (ox > x1 && ox < x2 && Math.abs(oy - y1) * 2 < ox - x1 && Math.abs(oy - y2) * 2 < x2 - ox) {
        return true;
    }
    return false;
}

private final boolean collidesWith(int x, int y) {
    return isHitBox(x, y, this.doorOffsets[this.mode][0] * this.tileWidth, this.doorOffsets[this.mode][1] * this.tileHeight, this.doorOffsets[this.mode][2] * this.tileWidth, this.doorOffsets[this.mode][3] * this.tileHeight);
}

// quicksort of the entries by their element 4
private final void sortByDepth(int[][] entries, int low, int high) {
    // The pivot is saved before its slot is overwritten, and first and last keep the bounds
    // because low and high move during partitioning.
    int pivotIndex = low;
    int first = low;
    int last = high;
    int[] pivot = entries[pivotIndex];
    boolean scanLow = true;
    while (low < high) {
        while (entries[high][4] >= pivot[4] && low < high) {
            --high;
        }
        if (low != high) {
            entries[low] = entries[high];
            scanLow = false;
        }
        for (;;) {
            if (scanLow) {
                // The high scan stops on a value below the pivot and the low scan stops on a value
                // above it, so equal values can end up on either side.
                if (entries[low][4] > pivot[4] || low >= high) {
                    if (low != high) {
                        entries[high] = entries[low];
                        --high;
                    }
                    break;
                }
                scanLow = false;
            } else {
                ++low;
                scanLow = true;
            }
        }
    }
    entries[low] = pivot;
    final int split = low;
    final int start = first;
    final int end = last;
    if (start < split) {
        sortByDepth(entries, start, split - 1);
    }
    if (end > split) {
        sortByDepth(entries, split + 1, end);
    }
}

// -99 loads the saved game, -1 stores only the two flag bytes, any other value is saved with the game state
private final boolean syncRecordStore(byte slot) {
    RecordStore openRecordStore = null;
    RecordEnumeration enumerateRecords = null;
    try {
        // Sets loaded and saveSlot 0 before reading, so they stay set even when the store is empty
        // or the read fails. A record that holds only the two flag bytes runs out at the slot
        // read, and the method returns false.
        if (slot == -99) {
            this.loaded = true;
            this.saveSlot = 0;
            openRecordStore = RecordStore.openRecordStore("legend", true);
            enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            if (enumerateRecords.hasNextElement()) {
                final byte[] nextRecord = enumerateRecords.nextRecord();
                enumerateRecords.destroy();
                enumerateRecords = null;
                openRecordStore.closeRecordStore();
                openRecordStore = null;
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(nextRecord));
                // The flag bytes are skipped, so a load never changes canAttack or canMove.
                dataInputStream.skipBytes(2);
                this.saveSlot = dataInputStream.readByte();
                this.savedStage = dataInputStream.readByte();
                super.posX = dataInputStream.readShort();
                super.posY = dataInputStream.readShort();
                for (int i = 0; i < super.imageData.length; ++i) {
                    super.imageData[i] = dataInputStream.readShort();
                }
                for (int j = 0; j < super.bufferData.length; ++j) {
                    super.bufferData[j] = dataInputStream.readByte();
                }
                // The length byte comes before levelData, so the array is resized to what was
                // saved.
                super.levelData = new byte[dataInputStream.readByte()];
                for (int k = 0; k < super.levelData.length; ++k) {
                    super.levelData[k] = dataInputStream.readByte();
                }
            }
        }
        else {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.canAttack ? 1 : 0);
            dataOutputStream.writeByte(this.canMove ? 1 : 0);
            // Record layout: attack flag, move flag, slot, savedStage, posX, posY, the imageData
            // shorts, the bufferData bytes, then the levelData length and bytes. With the sizes
            // from initAssets this is 2 + 1 + 1 + 4 + 34 + 4 + 1 + 1 = 48 bytes.
            if (slot != -1) {
                dataOutputStream.writeByte(slot);
                dataOutputStream.writeByte(this.savedStage);
                dataOutputStream.writeShort(super.posX);
                dataOutputStream.writeShort(super.posY);
                for (int i = 0; i < super.imageData.length; ++i) {
                    dataOutputStream.writeShort(super.imageData[i]);
                }
                for (int j = 0; j < super.bufferData.length; ++j) {
                    dataOutputStream.writeByte(super.bufferData[j]);
                }
                dataOutputStream.writeByte(super.levelData.length);
                for (int k = 0; k < super.levelData.length; ++k) {
                    dataOutputStream.writeByte(super.levelData[k]);
                }
            }
            dataOutputStream.close();
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            openRecordStore = RecordStore.openRecordStore("legend", true);
            enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            if (enumerateRecords.hasNextElement()) {
                final int nextRecordID = enumerateRecords.nextRecordId();
                final byte[] record = openRecordStore.getRecord(nextRecordID);
                // A -1 call patches only the two flag bytes of the existing record, while a full
                // save copies the stored flags into the new record. So once a record exists, only
                // -1 calls change its flags, and when none exists the first record is simply added
                // as written.
                if (slot == -1) {
                    record[0] = byteArray[0];
                    record[1] = byteArray[1];
                    openRecordStore.setRecord(nextRecordID, record, 0, record.length);
                }
                else {
                    byteArray[0] = record[0];
                    byteArray[1] = record[1];
                    openRecordStore.setRecord(nextRecordID, byteArray, 0, byteArray.length);
                }
            }
            else {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
        }
        return true;
    }
    catch (Exception ex) {
        return false;
    }
    finally {
        try {
            // When the load path has already released these, the null reference throws, and the
            // empty catch absorbs it.
            enumerateRecords.destroy();
        }
        catch (Exception ex2) {
        }
        enumerateRecords = null;
        try {
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex2) {
        }
        openRecordStore = null;
    }
}

/**
 * Format: a short row count, then for each row a short length and that many bytes.
 */
private static byte[][] readByteArrays(String path) throws IOException {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(path)));
    final byte[][] array = new byte[dataInputStream.readShort()][];
    for (int i = 0; i < array.length; ++i) {
        array[i] = new byte[dataInputStream.readShort()];
        for (int j = 0; j < array[i].length; ++j) {
            array[i][j] = dataInputStream.readByte();
        }
    }
    return array;
}

/**
 * Same layout as readByteArrays, but each element is a modified-UTF-8 string.
 */
private static String[][] readStringTable(String path) throws IOException {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(path)));
    final String[][] array = new String[dataInputStream.readShort()][];
    for (int i = 0; i < array.length; ++i) {
        array[i] = new String[dataInputStream.readShort()];
        for (int j = 0; j < array[i].length; ++j) {
            array[i][j] = dataInputStream.readUTF();
        }
    }
    return array;
}

/**
 * Array sizes set here fix how many values syncRecordStore writes and reads, so a save must be
 * loaded with the same sizes.
 */
private final void initAssets() throws IOException {
    System.gc();
    super.engine = new SpriteSheet(GameCanvas.loadImageWithPalette("h.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("h.ani"))));
    super.engine.setClip(0, 33, 128, 95);
    super.spriteData = new byte[9];
    super.stageData = new byte[9];
    super.imageData = new short[17];
    super.levelData = new byte[] { -22 };
    super.bufferData = new byte[] { 0, 0, 0, 0 };
    super.spriteData[0] = 0;
    super.spriteData[1] = 0;
    super.spriteData[2] = 0;
    super.spriteData[3] = 0;
    super.spriteData[4] = 4;
    super.spriteData[5] = -15;
    super.spriteData[6] = 0;
    super.spriteData[7] = -27;
    super.spriteData[8] = 0;
    super.imageData[0] = 0;
    super.imageData[1] = 1;
    super.imageData[2] = 500;
    super.imageData[3] = 500;
    super.imageData[4] = 60;
    super.imageData[5] = 60;
    super.imageData[6] = 600;
    super.imageData[7] = 600;
    super.imageData[15] = 0;
    super.imageData[16] = 0;
    super.imageData[13] = 0;
    super.stageData[0] = -1;
    super.stageData[1] = -6;
    super.stageData[2] = -15;
    super.stageData[3] = -13;
    super.stageData[4] = -11;
    super.stageData[5] = -17;
    super.stageData[6] = -19;
    // These copy levelData[0] and spriteData[7], so they must follow the assignments above.
    super.stageData[7] = super.levelData[0];
    super.stageData[8] = super.spriteData[7];
    // The action page chosen by spriteData[0] and [1] supplies tileMap and tileFlags.
    final short actionPage = super.engine.getActionPage(super.spriteData[0], super.spriteData[1]);
    super.tileMap = super.engine.getAnchor(actionPage);
    super.tileFlags = super.engine.getFlags(actionPage);
    super.posX = -900;
    super.posY = -900;
    super.pointerX = super.posX;
    super.pointerY = super.posY;
}

/**
 * Types 1 to 4 map to imageData[3], [5], [6] and [7]; for example, type 2 gives 60 right after
 * initAssets. Any other type gives -999.
 */
private final int getBoundary(byte type) {
    switch (type) {
        case 1:
        case 2: {
            return (type == 1) ? super.imageData[3] : super.imageData[5];
        }
        case 3:
        case 4: {
            return (type == 3) ? super.imageData[6] : super.imageData[7];
        }
        default: {
            return -999;
        }
    }
}
}
