/*
 * Runs the game's bytecode scripts. Every game object is one instance of this class, with its own
 * script position, pixel position, bounds, animation state and 60 local registers; the 68 global
 * registers, the loaded script bytes and the object table are shared statics. init loads script 0
 * and creates object 0. Each frame, runScripts walks activeOrder, skips objects outside the view
 * margin, and runs each script until an opcode yields, finishes the object or hands control to
 * another object through GameEngine.nextObject. It then bubble-sorts the order by layer and Y and
 * rotates the buffer indices that paint rotates again. A level-load opcode replaces script,
 * images, map and objects, and two record-store opcodes persist a 10120-byte data area plus a set
 * of short strings.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class ScriptInterpreter extends GameEngine {
    /**
     * Number parsed from the ini resource by extended opcode 194/0. -1 means it has not been read
     * yet for this object; a blank or unparsable line caches 0.
     */
    private int cachedNumber = -1;
    /**
     * Opcode of the instruction being run: the low six bits of the first byte, or the second byte
     * once an extended instruction (opcode 63) is decoded.
     */
    private static short opcode;
    /**
     * Bitmask of which upcoming operands are register references. Bit 0 applies to the next
     * readByte, readShort or readInt and is shifted out after each read. The value -1 stays -1
     * under the signed shift, so every operand is resolved.
     */
    private static int operandMode;
    /**
     * Bytes of the script loaded by loadScript, shared by all objects. Jumps address it by
     * absolute position, and the table opcodes 39 and 169 write into it while it runs.
     */
    private static byte[] scriptBytes;
    private static int slotCount;    // total allocated slots
    /**
     * Object table indexed by slot. A slot's index is also the object's ownerObject and the value
     * stored in activeOrder; null slots are free for spawnObject.
     */
    private static ScriptInterpreter[] objects;
    /**
     * Number of used entries at the front of activeOrder.
     */
    private static int activeCount;
    /**
     * Slot indices in the order objects run and are depth-sorted. An entry of -9999 is skipped by
     * runScripts and is kept by spawnObject's compaction.
     */
    private static short[] activeOrder;
    /**
     * Maximum bubble passes for this frame's depth sort. runScripts resets it to 0, so a frame
     * without a spawn through opcode 49 or an opcode 63/73 leaves the order unsorted.
     */
    private static short sortBudget;
    /**
     * Position in activeOrder of the object now running. spawnObject decrements it when it removes
     * an earlier entry, so the loop does not skip an object.
     */
    private static int activeIndex;
    public static SpriteMap spriteMap;
    private static boolean firstLoad;    // set on level load; the next camera update snaps to its target
    /**
     * Text resource name. It is reloaded on level load when the sprite set or this name changed,
     * and opcode 63/124 replaces it.
     */
    private static String textFileName = "text.txt";
    /**
     * Tileset, overlay, sprite set and map names are set by script opcodes and only take effect at
     * the next level load (opcode 63/11).
     */
    private static String tilesetName;
    private static String overlayName;
    private static String spriteSetName;
    private static String mapName;
    /**
     * Slots 0, 1, 2 and 9 hold the tileset, overlay, sprite set and text file hashes, and slot 7
     * holds the last level index. Slots 5 and 6 are cleared on each level load, and slot 8 forces
     * a tileset reload when it is not -1.
     */
    private static int[] savedHashes;                // saved hashCodes for cache invalidation
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Grid cell size in pixels used to convert script units. It starts as the map tile size, and
     * anchor mode (opcode 63/1) can replace it with a screen-based grid.
     */
    private short tileWidth;
    private short tileHeight;
    /**
     * Three buffer indices: runScripts swaps current and next, and paint swaps current and
     * previous. Both swaps keep the three values a permutation of 0, 1 and 2, so the draw buffer
     * and the shown buffer are always distinct.
     */
    private static int currentScreen;
    private static int nextScreen;
    private static int previousScreen;
    /**
     * Global registers: references 0-59 map to entries 0-59, and references 120-127 to entries
     * 60-67.
     */
    private static int[] registers = new int[68];
    /**
     * Data area saved and loaded with the record store. Opcodes 63/2 and 63/3 treat it as 5060
     * little-endian 16-bit slots.
     */
    private static byte[] recordData = new byte[10120];
    private static Random random = new Random();
    /**
     * Set by camera opcodes when the camera jumps. At the end of runScripts it triggers
     * GameEngine.refreshMap when a tileset is loaded.
     */
    public static boolean scrollPending;
    /**
     * Table index of the first persisted string and the number of strings, both set by opcode
     * 63/50. Save and load must use the same count, because the record layout depends on it.
     */
    private static int recordBase = 0;
    private static int recordCount = 0;
    /**
     * Set by opcode 63/27 from another object. runScripts clears the slot on this object's next
     * turn instead of running it.
     */
    private boolean removed;
    /**
     * Byte offset of the next instruction in scriptBytes. pushCall and the return opcode rewrite
     * it to transfer control.
     */
    private int scriptPos;
    /**
     * Position recorded by opcode 22 and jumped to by opcode 13.
     */
    private int labelPos;
    /**
     * Flag and accumulator register. Comparisons set it to 0 or 1, the add, subtract, increment
     * and decrement opcodes leave their result in it, and conditional jumps test it.
     */
    private int compareResult;
    /**
     * Offset of the current animation step from the first frame. playAnimation moves it by
     * partCount per step, and opcode 63/118 can set it directly.
     */
    private short animFrame;
    /**
     * Calls left until the animation advances one step.
     */
    private byte animCounter;
    /**
     * 1 when the last visibility test passed; opcode 63/75 reads it.
     */
    private byte visibleFlag;
    /**
     * 0 draws in world coordinates relative to the camera. Any other value draws at a screen
     * position with offsetX and offsetY added, and skips the visibility test.
     */
    private byte anchorMode;
    /**
     * View margin in tiles used to skip this object's turn. -1 disables culling, and 0 culls
     * exactly at the view edge.
     */
    private byte cullRange;
    /**
     * First frame and direction of the last played animation; a change restarts it.
     */
    private short lastFrame;
    /**
     * Jump target set by jump opcodes, and the address that pushCall sends the called object to.
     */
    private int returnPos;
    /**
     * Sprite frame last set for drawing. Placement opcodes 34 and 35 set it to -1, which exempts
     * the object from culling until a frame is drawn.
     */
    private short frame;
    /**
     * Pixel position; preciseX and preciseY hold the same position with 7 fraction bits.
     */
    private short posX;
    private short posY;
    private int layer;
    /**
     * Bounding box in pixels, used for culling in runScripts and for the visibility test in
     * isOnScreen.
     */
    private short left;
    private short right;
    private short top;
    private short bottom;
    /**
     * Drawing position computed by isOnScreen.
     */
    private short screenX;
    private short screenY;
    /**
     * Position scaled by 128. Movement is accumulated here, so sub-pixel steps add up.
     */
    private int preciseX;
    private int preciseY;
    /**
     * Grid cell of the position, set by placement opcodes.
     */
    private short cellX;
    private short cellY;
    /**
     * Registers addressed by references 60-119. References 128-187 reach them from another object
     * that selects this one with opcode 45.
     */
    private int[] localRegisters = new int[60];
    /**
     * Slot targeted by register references 128 and above and by opcodes 63/27 and 63/36; -1 when
     * there is none.
     */
    private short currentObject;
    /**
     * This object's own slot index, pushed on calls and compared to detect self-calls.
     */
    private short ownerObject;
    /**
     * Current direction of a ping-pong animation, flipped at each end.
     */
    private boolean reverse;
    private boolean lastReverse;
    /**
     * Screen offset for non-zero anchor modes. isOnScreen adds it, and opcode 18 subtracts it when
     * positioning.
     */
    private short offsetX;
    private short offsetY;

    /**
     * Must run before runScripts. Loads script 0, builds the slot table with object 0 at script
     * position 0, and marks every saved hash as unknown so the first level load fetches all
     * resources. Then it sets the three buffer indices to 0, 1 and 2.
     */
    public static boolean init() {
        (ScriptInterpreter.objects = new ScriptInterpreter[1])[0] = new ScriptInterpreter(0, (short) 0);
        loadScript(0, 0);
        GameEngine.cameraX = 0;
        GameEngine.cameraY = 0;
        initSlots();
        ScriptInterpreter.savedHashes = new int[10];
        for (int i = 0; i < 10; ++i) {
            ScriptInterpreter.savedHashes[i] = -1;
        }
        GameEngine.initEngine();
        ScriptInterpreter.currentScreen = 0;
        ScriptInterpreter.nextScreen = 1;
        ScriptInterpreter.previousScreen = 2;
        GameState.tickEnabled = true;
        return true;
    }

    /**
     * Finds script scriptIndex through the offset table at the start of the bundled archive and
     * reads its bytes into scriptBytes. Returns false on an I/O error.
     */
    private static boolean loadScript(final int scriptIndex, final int mode) {
        final InputStream stream = GameEngine.openResource("/allscripts1.bin");
        try {
            // two header bytes, then a 3-byte offset per script
            stream.read();
            stream.read();
            // Each table entry is a 3-byte little-endian offset, counted from the end of the two
            // header bytes.
            stream.skip(scriptIndex * 3);
            final byte low = (byte) stream.read();
            final byte middle = (byte) stream.read();
            final byte high = (byte) stream.read();
            final int offset = (low & 0xFF) | (middle & 0xFF) << 8 | (high & 0xFF) << 16;
            // After the entry is read, the stream sits at 2 + scriptIndex*3 + 3, so this skip
            // lands at 2 + offset. Example: scriptIndex 1 and offset 40 read the entry at bytes
            // 5-7, then skip 34 more bytes to reach byte 42.
            stream.skip(offset - 3 - scriptIndex * 3);
            updateProgress(10);
            // The script is stored as a length, one ignored byte, then that many bytes.
            final int length = GameEngine.readInt(stream);
            stream.skip(1L);
            ScriptInterpreter.scriptBytes = new byte[length];
            GameEngine.readFully(stream, ScriptInterpreter.scriptBytes, 0, length);
            stream.close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Resets the object table to 35 slots holding a single object 0 that runs from script position
     * 0, and the run order to that one entry. Every object spawned before is dropped.
     */
    private static void initSlots() {
        ScriptInterpreter.activeOrder = new short[35];
        ScriptInterpreter.activeCount = 1;
        ScriptInterpreter.slotCount = 1;
        (ScriptInterpreter.objects = new ScriptInterpreter[35])[0] = new ScriptInterpreter(0, (short) 0);
        ScriptInterpreter.activeOrder[0] = 0;
    }

    /**
     * Shows a loading percentage only while GameEngine.showLoading is set. It stores the value,
     * forces a synchronous repaint, then yields for about 10 ms so the frame reaches the screen
     * before loading continues.
     */
    public static void updateProgress(int progress) {
        if (!GameEngine.showLoading) {
            return;
        }
        GameEngine.loadProgress = (byte) progress;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        final long end = System.currentTimeMillis() + 10L;
        while (true) {
            Thread.yield();
            if (System.currentTimeMillis() <= end)
                continue;
            break;
        }
    }

    /**
     * Tile size is copied from the current map, so an object keeps that size until anchor mode
     * 63/1 changes it. ownerObject must equal the slot the object is stored in, because pushCall
     * and the return opcode index objects with it.
     */
    private ScriptInterpreter(final int scriptPos, final short ownerObject) {
        this.scriptPos = scriptPos;
        this.tileWidth = (short) GameEngine.mapTileWidth;
        this.tileHeight = (short) GameEngine.mapTileHeight;
        this.currentObject = -1;
        this.ownerObject = ownerObject;
    }

    /**
     * Runs one frame: each object in activeOrder gets one turn, then the order is depth-sorted and
     * the buffer indices rotate. It returns early, skipping the sort and the rotation, as soon as
     * CGame.running is cleared.
     */
    public static void runScripts() {
        short first = 0;
        short second = 0;
        ScriptInterpreter.sortBudget = 0;
        ScriptInterpreter.scrollPending = false;
        GameState.frameCount++;
        ScriptInterpreter.activeIndex = 0;
        while (ScriptInterpreter.activeIndex < ScriptInterpreter.activeCount) {
            culled: {
                short active;
                // Entries of -9999 are placeholders that never run.
                if ((active = ScriptInterpreter.activeOrder[ScriptInterpreter.activeIndex]) != -9999) {
                    if (!CGame.running) {
                        return;
                    }
                    if (ScriptInterpreter.objects[active] != null) {
                        // A removal flagged by another object takes effect here, before the object
                        // would run again.
                        if (ScriptInterpreter.objects[active].removed) {
                            ScriptInterpreter.objects[active] = null;
                        } else {
                            byte range;
                            // Culling needs a cull range, a posX other than -1 and a frame other
                            // than -1. A fresh spawn (posX -1) and an object just placed by opcode
                            // 34 or 35 (frame -1) always get their turn.
                            if ((range = ScriptInterpreter.objects[active].cullRange) != -1 && ScriptInterpreter.objects[active].posX != -1 && ScriptInterpreter.objects[active].frame != -1) {
                                int marginY = 0;
                                int marginX = 0;
                                // Example: cullRange 2 with 16-pixel tiles gives a 32-pixel margin
                                // around the view.
                                if (ScriptInterpreter.objects[active].cullRange > 0) {
                                    marginX = range * GameEngine.mapTileWidth;
                                    marginY = range * GameEngine.mapTileHeight;
                                }
                                final int viewX = GameEngine.cameraX;
                                if (ScriptInterpreter.objects[active].right < viewX - marginX
                                        || ScriptInterpreter.objects[active].left > viewX + GameEngine.viewWidth + marginX
                                        || ScriptInterpreter.objects[active].top > GameEngine.cameraY + GameEngine.viewHeight + marginY
                                        || ScriptInterpreter.objects[active].bottom < GameEngine.cameraY - marginY) {
                                    // A culled object skips its whole script turn, not just its
                                    // drawing.
                                    break culled;
                                }
                            }
                            // nextObject starts at this object. executeScript sets it to another
                            // slot when a call or return passes control, and the loop keeps
                            // running scripts until no transfer is requested.
                            GameEngine.nextObject = active;
                            do {
                                final boolean finished = ScriptInterpreter.objects[GameEngine.nextObject].executeScript(GameEngine.nextObject);
                                if (!CGame.running) {
                                    return;
                                }
                                // Finishing clears the slot of the object whose turn it is, even
                                // when the finishing script belonged to another object reached
                                // through a call.
                                if (finished) {
                                    ScriptInterpreter.objects[active] = null;
                                }
                            } while (GameEngine.nextObject != -1);
                            // Call stack entries do not survive past the end of an object's turn.
                            GameEngine.stackPointer = 0;
                        }
                    }
                }
            }
            ++ScriptInterpreter.activeIndex;
        }
        // sortBudget caps the number of bubble passes this frame. Spawning sets it to 1000 and
        // opcode 63/73 adds to it. Any budget over 99 becomes effectively unlimited, so the order
        // is then sorted completely.
        if (ScriptInterpreter.sortBudget > 99) {
            ScriptInterpreter.sortBudget = 9999;
        }
        // bubble passes ordering the objects by depth
        boolean sorted = false;
        // Each pass compares every non-null entry with the next non-null one and swaps them when
        // the first has the larger depth key. A pass without swaps ends the sort.
        for (int pass = 0; pass < ScriptInterpreter.sortBudget && !sorted; ++pass) {
            sorted = true;
            final int last = ScriptInterpreter.activeCount - 1;
            int i = 0;
            nextPair:
            while (i < last) {
                int j = i;
                while (true) {
                    boolean skipped = false;
                    if (j <= last) {
                        first = ScriptInterpreter.activeOrder[j];
                        // Null slots are stepped over; i advances with j, so the next pair starts
                        // past them.
                        if (ScriptInterpreter.objects[first] == null) {
                            skipped = true;
                            ++j;
                            ++i;
                        }
                        if (skipped)
                            continue;
                    }
                    if (j <= last) {
                        int k = j + 1;
                        while (true) {
                            boolean skippedNext = false;
                            if (k <= last) {
                                second = ScriptInterpreter.activeOrder[k];
                                if (ScriptInterpreter.objects[second] == null) {
                                    skippedNext = true;
                                    ++k;
                                    ++i;
                                }
                                if (skippedNext)
                                    continue;
                            }
                            if (k <= last) {
                                // The depth key is layer + posY. The layer number stands in
                                // the upper 16 bits, so it always outweighs screen Y. For
                                // example, layer 1 at y 10 gives 65546, which sorts after layer 0
                                // at y 300.
                                if (ScriptInterpreter.objects[first].layer + ScriptInterpreter.objects[first].posY > ScriptInterpreter.objects[second].layer + ScriptInterpreter.objects[second].posY) {
                                    ScriptInterpreter.activeOrder[j] = second;
                                    ScriptInterpreter.activeOrder[k] = first;
                                    sorted = false;
                                }
                                // i now equals k, so the next pair starts at the second object of
                                // this one.
                                ++i;
                                continue nextPair;
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // The map is rebuilt only after all objects ran, so several camera jumps in one frame cost
        // one refresh. Clearing firstLoad stops a later camera update from snapping again.
        if (!GameEngine.noTileset && ScriptInterpreter.scrollPending) {
            ScriptInterpreter.firstLoad = false;
            GameEngine.refreshMap();
        }
        // The scene is drawn into nextScreen after the swap. Starting from 0, 1, 2: this call
        // draws into 0 and the following paint shows 1. The next call draws into 2, and paint then
        // shows 0, the buffer drawn one frame earlier.
        final int currentScreen = ScriptInterpreter.currentScreen;
        ScriptInterpreter.currentScreen = ScriptInterpreter.nextScreen;
        ScriptInterpreter.nextScreen = currentScreen;
        GameEngine.updateRange(0, 31);
        GameEngine.updateRange(0, 31);
        GameEngine.setDrawBuffer(ScriptInterpreter.nextScreen);
    }

    /**
     * Reads a zero-terminated string at scriptPos and casts each byte to a char with no charset
     * decoding. scriptPos is left just past the terminator.
     */
    private String readString() {
        final StringBuffer sb = new StringBuffer();
        while (ScriptInterpreter.scriptBytes[this.scriptPos] != 0) {
            sb.append((char) ScriptInterpreter.scriptBytes[this.scriptPos++]);
        }
        ++this.scriptPos;
        return sb.toString();
    }

    /**
     * Reads one signed byte operand. If bit 0 of operandMode is set, the byte is a register
     * reference and that register's value is returned instead. Every call consumes one mode bit,
     * so the read order in each opcode must match the bit order in the script.
     */
    private int readByte() {
        int n = ScriptInterpreter.scriptBytes[this.scriptPos++];
        if ((ScriptInterpreter.operandMode & 0x1) != 0x0) {
            n = this.resolveValue(n);
        }
        ScriptInterpreter.operandMode >>= 1;
        return n;
    }

    private int readShort() {
        // Little-endian, with the high byte sign-extended: 0x34 0x12 gives 4660 and 0xFF 0xFF
        // gives -1. Callers mask address operands with 0xFFFF.
        int n = ScriptInterpreter.scriptBytes[this.scriptPos + 1] << 8 | (ScriptInterpreter.scriptBytes[this.scriptPos] & 0xFF);
        this.scriptPos += 2;
        if ((ScriptInterpreter.operandMode & 0x1) != 0x0) {
            // As a reference only the low byte counts, so 0x0105 and 0x0005 both name register 5.
            n = this.resolveValue(n);
        }
        ScriptInterpreter.operandMode >>= 1;
        return n;
    }

    private int readInt() {
        // Little-endian 32-bit value.
        int n = ((ScriptInterpreter.scriptBytes[this.scriptPos + 3] << 8 | (ScriptInterpreter.scriptBytes[this.scriptPos + 2] & 0xFF)) << 8 | (ScriptInterpreter.scriptBytes[this.scriptPos + 1] & 0xFF)) << 8 | (ScriptInterpreter.scriptBytes[this.scriptPos] & 0xFF);
        this.scriptPos += 4;
        if ((ScriptInterpreter.operandMode & 0x1) != 0x0) {
            n = this.resolveValue(n);
        }
        ScriptInterpreter.operandMode >>= 1;
        return n;
    }

    /**
     * Maps a reference's low byte to a register: 0-59 are global, 60-119 are this object's locals,
     * 120-127 are global entries 60-67, and 128 and above are the locals of currentObject. A
     * signed byte operand such as -128 becomes 128 through the 0xFF mask.
     */
    private int resolveValue(final int reference) {
        final int index = reference & 0xFF;
        if (index < 60) {
            return ScriptInterpreter.registers[index];
        }
        if (index < 120) {
            return this.localRegisters[index - 60];
        }
        if (index < 128) {
            return ScriptInterpreter.registers[index - 120 + 60];
        }
        // References past 187, or a currentObject of -1 or a free slot, fall outside the arrays or
        // hit null and read as 0.
        try {
            return ScriptInterpreter.objects[this.currentObject].localRegisters[index - 128];
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Writes value to a register reference using the same mapping as resolveValue. A write to a
     * missing or out-of-range current object is dropped silently.
     */
    private void storeValue(final int reference, final int value) {
        final int index;
        if ((index = (reference & 0xFF)) < 60) {
            ScriptInterpreter.registers[index] = value;
            return;
        }
        if (index < 120) {
            this.localRegisters[index - 60] = value;
            return;
        }
        if (index < 128) {
            ScriptInterpreter.registers[index - 120 + 60] = value;
            return;
        }
        try {
            ScriptInterpreter.objects[this.currentObject].localRegisters[index - 128] = value;
        } catch (Exception ex) {
        }
    }

    /**
     * Converts script distance units to preciseX units (pixels times 128), so one unit is 1/64 of
     * a grid cell. Example: tileWidth 16 and n 32 give 1024, which is 8 pixels after the >> 7.
     */
    private int scaleWidth(final int n) {
        return n * this.tileWidth << 1;
    }

    /**
     * Same conversion, using the cell height.
     */
    private int scaleHeight(final int n) {
        return n * this.tileHeight << 1;
    }

    /**
     * Sets the current frame and recomputes the box from the sprite's offset and size at the
     * current position.
     */
    private void updateBounds(final short frame) {
        this.frame = frame;
        this.left = (short) (this.posX + ScriptInterpreter.spriteMap.getXOffset(this.frame));
        this.top = (short) (this.posY + ScriptInterpreter.spriteMap.getYOffset(this.frame));
        this.right = (short) (this.left + ScriptInterpreter.spriteMap.getFrameWidth(this.frame));
        this.bottom = (short) (this.top + ScriptInterpreter.spriteMap.getFrameHeight(this.frame));
    }

    /**
     * Computes screenX and screenY and returns whether the box overlaps the view. Nothing counts
     * as visible until a camera opcode has set cameraReady. Screen-anchored objects skip the
     * overlap test and are always visible.
     */
    private boolean isOnScreen() {
        this.visibleFlag = 0;
        if (!cameraReady) {
            return false;
        }
        if (this.anchorMode == 0) {
            this.screenX = (short) (this.posX - GameEngine.cameraX);
            this.screenY = (short) (this.posY - GameEngine.cameraY);
            if (this.left > GameEngine.cameraX + GameEngine.viewWidth) {
                return false;
            }
            if (this.top > GameEngine.cameraY + GameEngine.viewHeight) {
                return false;
            }
            // Both edges must lie left of the view for a rejection, so a box straddling the left
            // edge still draws.
            if (this.left < GameEngine.cameraX && this.right < GameEngine.cameraX) {
                return false;
            }
            if (this.top < GameEngine.cameraY && this.bottom < GameEngine.cameraY) {
                return false;
            }
        } else {
            this.screenX = (short) (this.posX + this.offsetX);
            this.screenY = (short) (this.posY + this.offsetY);
        }
        this.visibleFlag = 1;
        return true;
    }

    /**
     * Draws the current frame at the screen position that isOnScreen just computed, and records
     * that something was drawn this frame.
     */
    private void drawIfVisible() {
        if (!this.isOnScreen()) {
            return;
        }
        GameEngine.drawFrame(this.anchorMode != 0, this.frame, this.screenX, this.screenY);
        drawnThisFrame = true;
    }

    /**
     * Draws text or another item at the object's position. For types 3 and 4 it first widens the
     * box to the string's extent, so culling matches what is drawn. Align 0 extends right or down
     * from the position, 1 centres on it, and 2 extends left or up. Other types are tested as a
     * single point.
     */
    private void drawAnimated(final int type, final int alignX, final int alignY, final int textIndex, final int value) {
        this.left = (this.right = this.posX);
        this.top = (this.bottom = this.posY);
        if (type == 4 || type == 3) {
            final int width = GameEngine.stringWidth(textIndex);
            switch (alignX) {
                case 0: {
                    this.right += width;
                    break;
                }
                // Example: a 40-pixel wide string centred at x 100 gives left 80 and right 120.
                case 1: {
                    this.left -= width >> 1;
                    this.right += width >> 1;
                    break;
                }
                case 2: {
                    this.left -= width;
                    break;
                }
            }
            final int height = GameEngine.stringHeight(textIndex);
            switch (alignY) {
                case 2: {
                    this.top -= height;
                    break;
                }
                case 0: {
                    this.bottom += height;
                    break;
                }
                case 1: {
                    this.top -= height >> 1;
                    this.bottom += height >> 1;
                    break;
                }
            }
        }
        if (!this.isOnScreen()) {
            return;
        }
        GameEngine.drawString(this.anchorMode != 0, type, this.screenX, this.screenY, alignX, alignY, textIndex, value);
        drawnThisFrame = true;
    }

    /**
     * Draws a rectangle of the given pixel size, aligned to the position as in drawAnimated. posX
     * and posY are moved to the box's top-left corner only while isOnScreen runs, so screenX and
     * screenY name that corner. Both are restored on either path.
     */
    private void drawBox(final short type, final short width, final short height, final short alignX, final short alignY) {
        final short posX = this.posX;
        final short posY = this.posY;
        this.left = (this.right = this.posX);
        this.top = (this.bottom = this.posY);
        if (alignX == 1) {
            // Example: posX 100, width 20 and alignX 1 give left 90 and right 110, and drawing
            // starts at 90 minus cameraX.
            this.left -= width >> 1;
        } else if (alignX == 2) {
            this.left -= width;
        }
        this.right = (short) (this.left + width);
        if (alignY == 1) {
            this.top -= height >> 1;
        } else if (alignY == 2) {
            this.top -= height;
        }
        this.bottom = (short) (this.top + height);
        this.posX = this.left;
        this.posY = this.top;
        if (!this.isOnScreen()) {
            this.posX = posX;
            this.posY = posY;
            return;
        }
        this.posX = posX;
        this.posY = posY;
        GameEngine.drawRect(this.anchorMode != 0, type, this.screenX, this.screenY, width, height);
        drawnThisFrame = true;
    }

    /**
     * Swaps the current and previous buffer indices and shows the previous one, which holds the
     * frame runScripts drew before; runScripts describes the full rotation.
     */
    public static void paint(final Graphics graphics, final boolean b) {
        final int currentScreen = ScriptInterpreter.currentScreen;
        ScriptInterpreter.currentScreen = ScriptInterpreter.previousScreen;
        ScriptInterpreter.previousScreen = currentScreen;
        GameEngine.setShowBuffer(ScriptInterpreter.previousScreen);
        GameEngine.drawScene(graphics, ScriptInterpreter.spriteMap);
    }

    /**
     * Reads record 1 of the record store back into recordData and the persisted strings, showing
     * progress. A missing or empty store returns false with nothing changed. Any error while
     * copying, such as a record shorter than 10120 + recordCount*14 bytes, also returns false,
     * possibly after part of recordData was already overwritten.
     */
    private static boolean loadRecords() {
        GameEngine.loading = true;
        updateProgress(0);
        updateProgress(5);
        updateProgress(10);
        updateProgress(15);
        RecordStore open;
        final int numRecords;
        try {
            // false means the store is not created when absent; the resulting exception lands in
            // the catch below.
            numRecords = (open = RecordStore.openRecordStore("Elocom", false)).getNumRecords();
        } catch (Exception ex) {
            GameEngine.loading = false;
            return false;
        }
        if (numRecords == 0) {
            try {
                open.closeRecordStore();
            } catch (Exception ex2) {
            }
            GameEngine.loading = false;
            return false;
        }
        try {
            final byte[] record = open.getRecord(1);
            for (int i = 0; i < 10120; ++i) {
                ScriptInterpreter.recordData[i] = record[i];
                // i reaches a multiple of 2025 five times, reporting 15, 18, 21, 24 and 27.
                if (i % 2025 == 0) {
                    updateProgress(15 + (i * 15) / 10120);
                }
            }
            // each string slot is 14 bytes, the last one holding its length
            for (int j = 0; j < ScriptInterpreter.recordCount; ++j) {
                // Slot j starts at 10120 + j*14, so with recordCount 3 the record needs 10162
                // bytes.
                final int length = record[10120 + j * 14 + 14 - 1] & 0xFF;
                final StringBuffer sb = new StringBuffer();
                sb.setLength(length);
                for (int k = 0; k < length; ++k) {
                    // Each byte becomes a char directly, matching the raw stringData bytes that
                    // saveRecords wrote.
                    sb.setCharAt(k, (char) record[10120 + j * 14 + k]);
                }
                GameEngine.setString(ScriptInterpreter.recordBase + j, sb.toString());
                // Reports progress about five times over the strings; the +1 keeps the divisor
                // non-zero when recordCount is below 5.
                if (j % (ScriptInterpreter.recordCount / 5 + 1) == 0) {
                    updateProgress(50);
                }
            }
            updateProgress(80);
        } catch (Exception ex3) {
            try {
                open.closeRecordStore();
            } catch (Exception ex5) {
            }
            GameEngine.loading = false;
            return false;
        }
        try {
            if (open != null) {
                open.closeRecordStore();
            }
        } catch (Exception ex4) {
            GameEngine.loading = false;
            return false;
        }
        updateProgress(85);
        updateProgress(90);
        updateProgress(95);
        GameEngine.loading = false;
        // A completed load also hides the loading screen until opcode 63/225 shows it again.
        GameEngine.showLoading = false;
        return true;
    }

    /**
     * Writes recordData and the strings recordBase through recordBase+recordCount-1 as a single
     * record 1 of a recreated store. Returns true only when the record was written. The store is
     * closed and the loading flags are cleared on both paths.
     */
    private static boolean saveRecords() {
        RecordStore open = null;
        GameEngine.loading = true;
        updateProgress(0);
        updateProgress(5);
        updateProgress(10);
        updateProgress(15);
        boolean saved;
        try {
            try {
                // Deleting first discards any earlier record of another size; a missing store
                // throws here and is ignored.
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception ex) {
            }
            open = RecordStore.openRecordStore("Elocom", true);
            // After a successful delete the new store has no records, so addRecord creates record
            // 1. setRecord runs only if the delete failed and the old record survived.
            final int numRecords = open.getNumRecords();
            final byte[] bytes = new byte[10120 + ScriptInterpreter.recordCount * 14];
            for (int i = 0; i < 10120; ++i) {
                bytes[i] = ScriptInterpreter.recordData[i];
                if (i % 2025 == 0) {
                    updateProgress(15 + (i * 15) / 10120);
                }
            }
            for (int j = 0; j < ScriptInterpreter.recordCount; ++j) {
                int length = GameEngine.stringLength(ScriptInterpreter.recordBase + j);
                // Only 13 bytes fit before the length byte, so a 20-character string is stored as
                // its first 13 characters with length 13.
                if (length >= 14) {
                    length = 13;
                }
                for (int k = 0; k < length; ++k) {
                    // Copies raw bytes from the string table, starting at the string's offset.
                    bytes[10120 + j * 14 + k] = GameEngine.stringData[GameEngine.stringOffsets[ScriptInterpreter.recordBase + j] + k];
                }
                bytes[10120 + j * 14 + 14 - 1] = (byte) length;
                if (j % (ScriptInterpreter.recordCount / 5 + 1) == 0) {
                    updateProgress(50);
                }
            }
            if (numRecords > 0) {
                open.setRecord(1, bytes, 0, bytes.length);
            } else {
                open.addRecord(bytes, 0, bytes.length);
            }
            System.err.println("rmssize: " + ScriptInterpreter.recordData.length);
            saved = true;
            updateProgress(80);
        } catch (Exception ex2) {
            saved = false;
        }
        if (open != null) {
            try {
                open.closeRecordStore();
            } catch (Exception ex3) {
            }
        }
        updateProgress(85);
        updateProgress(90);
        updateProgress(95);
        GameEngine.loading = false;
        GameEngine.showLoading = false;
        return saved;
    }

    /**
     * Pushes three bytes: this object's slot, then the high and low byte of the target's current
     * scriptPos. It then points the target at returnPos. A self-call returns false and the current
     * loop continues at the new position. Otherwise it sets nextObject and returns true, so the
     * caller yields and runScripts runs the target. The return opcode restores the target's saved
     * position and resumes the pushed slot.
     */
    private boolean pushCall(final int objectIndex) {
        GameEngine.callStack[GameEngine.stackPointer++] = (byte) this.ownerObject;
        final int scriptPos;
        // Only 16 bits of the position are saved, and the slot is stored as a byte.
        GameEngine.callStack[GameEngine.stackPointer++] = (byte) ((scriptPos = ScriptInterpreter.objects[objectIndex].scriptPos) >> 8);
        GameEngine.callStack[GameEngine.stackPointer++] = (byte) scriptPos;
        ScriptInterpreter.objects[objectIndex].scriptPos = this.returnPos;
        if (objectIndex == this.ownerObject) {
            return false;
        }
        GameEngine.nextObject = objectIndex;
        return true;
    }

    /**
     * Creates an object in a free slot, running from scriptPos in the given layer, and appends
     * it to activeOrder. The new index is left in currentObject so the spawner can reach its
     * registers. When no slot is free and 34 slots are in use, nothing is spawned and
     * currentObject stays -1.
     */
    private void spawnObject(final int scriptPos, final int layer) {
        this.currentObject = -1;
        // The scan keeps the last null slot it finds, so the highest free index below slotCount is
        // reused.
        for (int slot = 0; slot < ScriptInterpreter.slotCount; ++slot) {
            if (ScriptInterpreter.objects[slot] == null) {
                this.currentObject = (short) slot;
            }
        }
        if (this.currentObject == -1) {
            // New slots are handed out up to index 33; after that a spawn with no free slot does
            // nothing.
            if (ScriptInterpreter.slotCount >= 34) {
                return;
            }
            this.currentObject = (short) ScriptInterpreter.slotCount;
            ScriptInterpreter.activeOrder[this.currentObject] = this.currentObject;
            ++ScriptInterpreter.slotCount;
        }
        (ScriptInterpreter.objects[this.currentObject] = new ScriptInterpreter(scriptPos, this.currentObject)).posX = -1;
        // posX -1 exempts the new object from culling until something places it. It starts at its
        // script position with all local registers 0.
        ScriptInterpreter.objects[this.currentObject].layer = layer;
        final short spawned = this.currentObject;
        // drop the new slot and empty slots from the order, then append the new one
        for (int i = 0; i < ScriptInterpreter.activeCount; ++i) {
            final short entry;
            // Removing entries that already name this slot keeps a reused slot from appearing
            // twice. Entries of -9999 are negative and are kept.
            if ((entry = ScriptInterpreter.activeOrder[i]) == spawned || (entry >= 0 && ScriptInterpreter.objects[entry] == null)) {
                System.arraycopy(ScriptInterpreter.activeOrder, i + 1, ScriptInterpreter.activeOrder, i, ScriptInterpreter.activeCount - i - 1);
                ScriptInterpreter.activeOrder[--ScriptInterpreter.activeCount] = 0;
                // Keeps runScripts' loop pointing at the same object after the shift.
                if (ScriptInterpreter.activeIndex > i) {
                    ScriptInterpreter.activeIndex--;
                }
                // Re-examines index i, which now holds the next entry.
                --i;
            }
        }
        // Appending puts the new object after the one now running, so it gets a turn later in the
        // same frame.
        ScriptInterpreter.activeOrder[ScriptInterpreter.activeCount++] = spawned;
    }

    /**
     * Reads five operands: first frame, step count, frames per step, delay (negative for
     * backwards) and a part mask. Frames are laid out as stepCount steps of partCount consecutive
     * frames. The parts whose mask bit is set are drawn at the current step, and the box becomes
     * the union of the drawn parts. pingPong takes the direction from this.reverse and bounces at
     * the ends instead of wrapping.
     */
    private void playAnimation(final boolean pingPong) {
        short minLeft = 0;
        short maxRight = 0;
        short minTop = 0;
        short maxBottom = 0;
        final short firstFrame = (short) this.readByte();
        final short stepCount = (short) this.readByte();
        final short partCount = (short) this.readByte();
        boolean started = false;
        boolean reverse = false;
        int delay;
        if ((delay = this.readByte()) < 0) {
            reverse = true;
            delay = -delay;
        }
        if (pingPong) {
            reverse = this.reverse;
        }
        // Changing the first frame or direction restarts the animation, and the counter reloads
        // whenever it has run out. Delay 3 advances one step every third call and delay 1 every
        // call. Delay 0 never advances, because the counter goes from 0 to -1 and reloads without
        // reaching 0 again.
        if (firstFrame != this.lastFrame || this.lastReverse != reverse || this.animCounter <= 0) {
            this.animCounter = (byte) delay;
            if (firstFrame != this.lastFrame || this.lastReverse != reverse) {
                this.animFrame = (short) (reverse ? ((stepCount - 1) * partCount) : 0);
            }
        }
        this.lastReverse = reverse;
        int partMask = this.readByte();
        this.lastFrame = firstFrame;
        // The frame is taken before the step advances, so the newly reached step shows on the next
        // call.
        short frame = (short) (this.animFrame + firstFrame);
        --this.animCounter;
        if (this.animCounter == 0) {
            if (reverse) {
                this.animFrame -= partCount;
            } else {
                this.animFrame += partCount;
            }
        }
        // Going forwards past the last step returns to 0, and going backwards below 0 returns to
        // the last step; 4 steps of 2 frames cycle through offsets 0, 2, 4, 6, then 0. Ping-pong
        // instead flips direction and clamps to the last step or to offset partCount.
        if (this.animFrame >= stepCount * partCount) {
            if (pingPong) {
                this.reverse = !this.reverse;
                this.animFrame = (short) ((stepCount - 1) * partCount);
            } else {
                this.animFrame = 0;
            }
        }
        if (this.animFrame < 0) {
            if (pingPong) {
                this.reverse = !this.reverse;
                this.animFrame = partCount;
            } else {
                this.animFrame = (short) ((stepCount - 1) * partCount);
            }
        }
        // Bit i of the mask selects frame + i. With mask 5 and partCount 3, parts 0 and 2 are
        // drawn and part 1 is skipped.
        for (int part = 0; part < partCount; ++part) {
            if ((partMask & 0x1) == 0x1) {
                this.updateBounds(frame);
                this.drawIfVisible();
                if (!started) {
                    minLeft = this.left;
                    maxRight = this.right;
                    minTop = this.top;
                    maxBottom = this.bottom;
                    started = true;
                } else {
                    if (minLeft > this.left) {
                        minLeft = this.left;
                    }
                    if (maxRight < this.right) {
                        maxRight = this.right;
                    }
                    if (minTop > this.top) {
                        minTop = this.top;
                    }
                    if (maxBottom < this.bottom) {
                        maxBottom = this.bottom;
                    }
                }
            }
            ++frame;
            partMask >>>= 1;
        }
        // With an empty mask the box collapses to 0, 0, 0, 0.
        this.left = minLeft;
        this.right = maxRight;
        this.top = minTop;
        this.bottom = maxBottom;
    }

    /**
     * Runs this object's instructions from scriptPos until one ends the turn. It returns false to
     * yield (opcodes 17, 26 and 43, the level load, or a call or return that transfers control).
     * It returns true when the object is finished (opcode 50, or 63/24, which also stops the
     * game). Any exception prints its trace, stops the game and returns true.
     */
    private boolean executeScript(final int objectIndex) {
        try {
            GameEngine.nextObject = -1;
            while (true) {
                // top two bits select which operands are register references
                ScriptInterpreter.operandMode = ((ScriptInterpreter.opcode = (short) ScriptInterpreter.scriptBytes[this.scriptPos++]) & 0xC0) >> 6;
                ScriptInterpreter.opcode &= 0x3F;
                // Mode 1 resolves every operand, mode 2 reads an extra byte as a per-operand
                // bitmask, mode 3 resolves the first two operands, and mode 0 resolves none.
                // Example: byte 0x43 is opcode 3 in mode 1.
                if (ScriptInterpreter.operandMode == 1) {
                    ScriptInterpreter.operandMode = -1;
                } else if (ScriptInterpreter.operandMode == 2) {
                    ScriptInterpreter.operandMode = ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF;
                }
                switch (ScriptInterpreter.opcode) {
                    case 0: {
                        // Opcodes that read raw bytes test operandMode as a whole: any mode
                        // resolves the value operand. The first byte here is always the register
                        // reference to store into.
                        this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++],
                                ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++])
                                        : ScriptInterpreter.scriptBytes[this.scriptPos++]);
                        continue;
                    }
                    case 1: {
                        // Conditional relative jumps. The signed offset counts from the offset
                        // byte itself, so offset 5 at position 100 continues at 105, and a
                        // negative offset jumps back. The target also becomes returnPos.
                        int value = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        if (ScriptInterpreter.operandMode != 0) {
                            value = this.resolveValue(value);
                        }
                        final byte offset = ScriptInterpreter.scriptBytes[this.scriptPos];
                        if (this.compareResult == value) {
                            this.scriptPos += offset;
                            this.returnPos = this.scriptPos;
                            continue;
                        }
                        this.scriptPos++;
                        continue;
                    }
                    case 2: {
                        int value = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        if (ScriptInterpreter.operandMode != 0) {
                            value = this.resolveValue(value);
                        }
                        final byte offset = ScriptInterpreter.scriptBytes[this.scriptPos];
                        if (this.compareResult != value) {
                            this.scriptPos += offset;
                            this.returnPos = this.scriptPos;
                            continue;
                        }
                        this.scriptPos++;
                        continue;
                    }
                    case 3: {
                        // Stores a signed 16-bit constant or, under a mode bit, a register's
                        // value.
                        this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], this.readShort());
                        continue;
                    }
                    case 4: {
                        // Unsigned offset 0-255 from the offset byte, turned backwards by any mode
                        // bit. With 10 at position 50 it continues at 60, or at 40 with a mode
                        // bit.
                        int offset = ScriptInterpreter.scriptBytes[this.scriptPos] & 0xFF;
                        if (ScriptInterpreter.operandMode != 0) {
                            offset = -offset;
                        }
                        this.scriptPos += offset;
                        this.returnPos = this.scriptPos;
                        continue;
                    }
                    case 5: {
                        // Absolute jump; the mask allows targets up to 65535.
                        this.returnPos = this.readShort() & 0xFFFF;
                        this.scriptPos = this.returnPos;
                        continue;
                    }
                    case 6: {
                        // The left operand is always a register, and the right one is a constant
                        // unless a mode bit is set. The result, 1 or 0, goes to compareResult.
                        if (this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) == (
                                ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++])
                                        : ScriptInterpreter.scriptBytes[this.scriptPos++])) {
                            this.compareResult = 1;
                            continue;
                        }
                        this.compareResult = 0;
                        continue;
                    }
                    case 7: {
                        // Subroutine call inside this object. pushCall saves the position after
                        // the operands and jumps, and the return opcode resumes there.
                        this.returnPos = this.readShort() & 0xFFFF;
                        this.pushCall(this.ownerObject);
                        continue;
                    }
                    case 8: {
                        this.compareResult = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        if (ScriptInterpreter.operandMode != 0) {
                            this.compareResult = this.resolveValue(this.compareResult);
                        }
                        continue;
                    }
                    case 9: {
                        // move by a number of half tiles, keeping the bounds in step
                        final int moveX = this.readByte();
                        final int moveY = this.readByte();
                        if (moveX != 0) {
                            this.preciseX += this.scaleWidth(moveX);
                        }
                        if (moveY != 0) {
                            this.preciseY += this.scaleHeight(moveY);
                        }
                        final short oldX = this.posX;
                        // preciseX has 7 fraction bits. With tileWidth 16, moveX 8 adds 256, which
                        // is 2 pixels.
                        this.posX = (short) (this.preciseX >> 7);
                        final short shiftX = (short) (oldX - this.posX);
                        final short oldY = this.posY;
                        this.posY = (short) (this.preciseY >> 7);
                        final short shiftY = (short) (oldY - this.posY);
                        // The box moves by the same pixel delta, so the bounds stay valid without
                        // recomputing the frame.
                        this.left -= shiftX;
                        this.right -= shiftX;
                        this.top -= shiftY;
                        this.bottom -= shiftY;
                        continue;
                    }
                    case 10: {
                        // registers[index] += value
                        final byte index;
                        this.compareResult = this.resolveValue(index = ScriptInterpreter.scriptBytes[this.scriptPos++]) + (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]);
                        this.storeValue(index, this.compareResult);
                        continue;
                    }
                    case 11: {
                        final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        // Increment. Like add and subtract, it leaves the new value in
                        // compareResult for a following conditional jump.
                        this.compareResult = this.resolveValue(index) + 1;
                        this.storeValue(index, this.compareResult);
                        continue;
                    }
                    case 12: {
                        // registers[index] -= value
                        final byte index;
                        this.compareResult = this.resolveValue(index = ScriptInterpreter.scriptBytes[this.scriptPos++]) - (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]);
                        this.storeValue(index, this.compareResult);
                        continue;
                    }
                    case 13: {
                        // Loops back to the position saved by opcode 22.
                        this.scriptPos = this.labelPos;
                        continue;
                    }
                    case 14: {
                        if (this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) < (
                                ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++])
                                        : ScriptInterpreter.scriptBytes[this.scriptPos++])) {
                            this.compareResult = 1;
                            continue;
                        }
                        this.compareResult = 0;
                        continue;
                    }
                    case 15: {
                        // return from a call pushed by pushCall
                        GameEngine.stackPointer--;
                        // Pops in reverse push order: low byte, high byte, then the caller's slot.
                        // stackPointer ends on the caller byte, which the next push overwrites.
                        final int low = GameEngine.callStack[GameEngine.stackPointer--] & 0xFF;
                        final int returnTo = low | (GameEngine.callStack[GameEngine.stackPointer--] & 0xFF) << 8;
                        final byte caller = GameEngine.callStack[GameEngine.stackPointer];
                        // Restores the position this object had before it was called. For a
                        // self-call that is the instruction after the call; for a cross-object
                        // call it is where this object had stopped.
                        ScriptInterpreter.objects[this.ownerObject].scriptPos = returnTo & 0xFFFF;
                        // Control returns to a different caller through runScripts. That caller
                        // resumes after its own call opcode, because its scriptPos had already
                        // moved past it.
                        if (caller != this.ownerObject) {
                            GameEngine.nextObject = caller;
                            return false;
                        }
                        continue;
                    }
                    case 16: {
                        if (this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) > (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++])) {
                            this.compareResult = 1;
                            continue;
                        }
                        this.compareResult = 0;
                        continue;
                    }
                    case 17: {
                        // Yield: the next frame resumes at the following instruction.
                        return false;
                    }
                    case 18: {
                        // Anchor bits 0-1 pick the horizontal reference (0 left, 1 centre, 2 or 3
                        // right edge), and bits 2-3 the vertical one. Distances are measured in
                        // the view for world objects and in the full screen otherwise.
                        final int x = this.readByte();
                        final int y = this.readByte();
                        final int anchor = this.readByte() & 0xFF;
                        int targetY = y;
                        int targetX = x;
                        switch (anchor & 3) {
                            case 1: {
                                if (this.anchorMode == 0) {
                                    targetX += GameEngine.viewWidth >> 1;
                                    break;
                                }
                                targetX += GameEngine.screenWidth >> 1;
                                break;
                            }
                            case 2:
                            case 3: {
                                if (this.anchorMode == 0) {
                                    targetX += GameEngine.viewWidth;
                                    break;
                                }
                                targetX += GameEngine.screenWidth;
                                break;
                            }
                        }
                        switch (anchor & 0xC) {
                            case 4: {
                                if (this.anchorMode == 0) {
                                    targetY += GameEngine.viewHeight >> 1;
                                    break;
                                }
                                targetY += GameEngine.screenHeight >> 1;
                                break;
                            }
                            case 8:
                            case 12: {
                                if (this.anchorMode == 0) {
                                    targetY += GameEngine.viewHeight;
                                    break;
                                }
                                targetY += GameEngine.screenHeight;
                                break;
                            }
                        }
                        // Example: anchor 5, x 0 and y 0 in a 176 by 208 view with the camera at
                        // 100, 50 give a target of 188, 154.
                        if (this.anchorMode == 0) {
                            targetX += GameEngine.cameraX;
                            targetY += GameEngine.cameraY;
                        }
                        // offsetX and offsetY are subtracted here because isOnScreen adds them
                        // back for screen-anchored objects.
                        this.posX = (short) (targetX - this.offsetX);
                        this.posY = (short) (targetY - this.offsetY);
                        this.preciseX = this.posX << 7;
                        this.preciseY = this.posY << 7;
                        // A zero grid size leaves the cell unchanged instead of dividing by zero.
                        if (this.tileWidth > 0 && this.tileHeight > 0) {
                            this.cellX = (short) (this.posX / this.tileWidth);
                            this.cellY = (short) (this.posY / this.tileHeight);
                        }
                        continue;
                    }
                    case 19: {
                        // A positive key jumps when pressed and consumes the press. A negative key
                        // jumps while key -key is not pressed and consumes nothing.
                        final int key = this.readByte();
                        this.returnPos = this.readShort() & 0xFFFF;
                        if (key < 0) {
                            if (GameState.pressedKeys[-key] == 0) {
                                this.scriptPos = this.returnPos;
                            }
                            continue;
                        }
                        if (GameState.pressedKeys[key] != 0) {
                            this.scriptPos = this.returnPos;
                            GameState.pressedKeys[key] = 0;
                        }
                        continue;
                    }
                    case 20: {
                        final byte index;
                        this.compareResult = this.resolveValue(index = ScriptInterpreter.scriptBytes[this.scriptPos++]) - 1;
                        this.storeValue(index, this.compareResult);
                        continue;
                    }
                    case 21: {
                        this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], this.compareResult);
                        continue;
                    }
                    case 22: {
                        // Marks the position after this opcode as the target of opcode 13.
                        this.labelPos = this.scriptPos;
                        continue;
                    }
                    case 23: {
                        // registers[index] *= value
                        final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        this.storeValue(index, this.resolveValue(index) * (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]));
                        continue;
                    }
                    case 24: {
                        // registers[index] /= value, skipped when value is zero
                        final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        int divisor = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        if (ScriptInterpreter.operandMode != 0) {
                            divisor = this.resolveValue(divisor);
                        }
                        if (divisor != 0) {
                            this.storeValue(index, this.resolveValue(index) / divisor);
                        }
                        continue;
                    }
                    case 25: {
                        // Sets the frame, recomputes the bounds, draws and continues; opcode 26
                        // does the same and then yields.
                        this.updateBounds((short) (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]));
                        this.drawIfVisible();
                        continue;
                    }
                    case 26: {
                        this.updateBounds((short) (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]));
                        this.drawIfVisible();
                        return false;
                    }
                    case 27: {
                        // String-index operands are stored 2 higher than the table index. Drawing
                        // type 3 passes -32768 as its value.
                        final int textIndex = this.readByte() - 2;
                        this.drawAnimated(3, this.readByte(), this.readByte(), textIndex, -32768);
                        continue;
                    }
                    case 28: {
                        // read a 16-bit entry from a table in the script
                        final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        // The entry address is table + 2*operand, read little-endian with a signed
                        // high byte. Example: table 500 and operand 3 read bytes 506 and 507.
                        final int table = this.readShort() & 0xFFFF;
                        final int offset = this.readByte() << 1;
                        this.storeValue(index, (ScriptInterpreter.scriptBytes[table + offset] & 0xFF) + (ScriptInterpreter.scriptBytes[table + offset + 1] << 8));
                        continue;
                    }
                    case 30: {
                        // registers[index] <<= value
                        final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        this.storeValue(index, this.resolveValue(index) << (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++])
                                : ScriptInterpreter.scriptBytes[this.scriptPos++]));
                        continue;
                    }
                    case 31: {
                        // registers[index] >>= value
                        final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                        this.storeValue(index, this.resolveValue(index) >> (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++])
                                : ScriptInterpreter.scriptBytes[this.scriptPos++]));
                        continue;
                    }
                    case 32: {
                        GameEngine.colorRed = (short) (this.readByte() & 0xFF);
                        GameEngine.colorGreen = (short) (this.readByte() & 0xFF);
                        GameEngine.colorBlue = (short) (this.readByte() & 0xFF);
                        continue;
                    }
                    case 33: {
                        // Sizes are script units converted to pixels, and a positive size that
                        // rounds to 0 becomes 1. With tileWidth 16, widthArg 3 scales to 96, which
                        // is 0 after >> 7, so 1 pixel is drawn. filled 0 selects type 7 and
                        // anything else type 6.
                        final int filled = this.readShort();
                        final int widthArg = this.readShort();
                        final int scaledWidth;
                        final int width = ((scaledWidth = this.scaleWidth(widthArg) >> 7) == 0 && widthArg > 0) ? 1 : scaledWidth;
                        final int heightArg = this.readShort();
                        final int scaledHeight;
                        final int height = ((scaledHeight = this.scaleHeight(heightArg) >> 7) == 0 && heightArg > 0) ? 1 : scaledHeight;
                        final int alignX = this.readShort();
                        final int alignY = this.readShort();
                        int type;
                        if (filled == 0) {
                            type = 7;
                        } else {
                            type = 6;
                        }
                        // Only sizes of exactly 0 are skipped; negative sizes still reach drawBox.
                        if (height != 0 && width != 0) {
                            this.drawBox((short) type, (short) width, (short) height, (short) alignX, (short) alignY);
                        }
                        continue;
                    }
                    case 34: {
                        // place at the centre of a cell
                        this.cellX = (short) this.readShort();
                        this.cellY = (short) this.readShort();
                        this.frame = -1;
                        // Centres on the cell: with 16-pixel tiles, cell 2 maps to x 40. frame -1
                        // exempts the object from culling until a frame is drawn.
                        this.posX = (short) (this.cellX * this.tileWidth + (this.tileWidth >> 1));
                        this.preciseX = this.posX << 7;
                        this.posY = (short) (this.cellY * this.tileHeight + (this.tileHeight >> 1));
                        this.preciseY = this.posY << 7;
                        continue;
                    }
                    case 35: {
                        this.frame = -1;
                        // Coordinates in 1/64-cell units: 64 with 16-pixel cells is x 16.
                        this.preciseX = this.scaleWidth(this.readShort());
                        this.preciseY = this.scaleHeight(this.readShort());
                        this.posX = (short) (this.preciseX >> 7);
                        this.posY = (short) (this.preciseY >> 7);
                        this.cellX = (short) (this.posX / this.tileWidth);
                        this.cellY = (short) (this.posY / this.tileHeight);
                        continue;
                    }
                    case 39: {
                        // write a 16-bit entry into a table in the script
                        final int value = this.readByte();
                        final int table = this.readShort() & 0xFFFF;
                        final int offset = this.readByte() << 1;
                        // Writes a 16-bit little-endian entry at table + 2*operand, which changes
                        // the shared script for every object.
                        ScriptInterpreter.scriptBytes[table + offset] = (byte) value;
                        ScriptInterpreter.scriptBytes[table + offset + 1] = (byte) (value >> 8);
                        continue;
                    }
                    case 40: {
                        // Converts pixels to script units as pixels*64 divided by the cell size,
                        // so 8 pixels with 16-pixel cells give 32.
                        this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], (this.readByte() << 6) / this.tileHeight);
                        continue;
                    }
                    case 41: {
                        this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], (this.readByte() << 6) / this.tileWidth);
                        continue;
                    }
                    // The stored value is the 32-bit little-endian offset plus the position of the
                    // operand's last byte; offset 10 ending at position 200 stores 210.
                    case 42: {
                        // store an address relative to the current position
                        this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++],
                                ((ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF)
                                        | (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF) << 8
                                        | (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF) << 16
                                        | (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF) << 24) + (this.scriptPos - 1));
                        continue;
                    }
                    case 43: {
                        // Plays one animation step and yields.
                        this.playAnimation(false);
                        return false;
                    }
                    case 45: {
                        // Selects the object whose locals references 128 and above address. An
                        // index of a free slot reads 0 and drops writes.
                        this.currentObject = (short) this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]);
                        continue;
                    }
                    case 46: {
                        // Released-key test. A positive key jumps when a release is recorded and
                        // clears it. A negative key falls through only when its recorded value is
                        // non-zero and not after the current frameCount, and jumps otherwise.
                        final int key = this.readByte();
                        this.returnPos = this.readShort() & 0xFFFF;
                        if (key < 0) {
                            if (GameState.releasedKeys[-key] != 0 && GameState.releasedKeys[-key] <= GameState.frameCount) {
                                continue;
                            }
                            this.scriptPos = this.returnPos;
                            continue;
                        }
                        if (GameState.releasedKeys[key] != 0) {
                            this.scriptPos = this.returnPos;
                            GameState.releasedKeys[key] = 0;
                        }
                        continue;
                    }
                    case 48: {
                        ScriptInterpreter.mapName = this.readString();
                        continue;
                    }
                    case 49: {
                        final int depth = this.readByte();
                        // The layer goes into the upper 16 bits, so it dominates the depth
                        // sort. The large budget makes the new object take its sorted place
                        // this frame.
                        this.spawnObject(this.readShort() & 0xFFFF, depth << 16);
                        ScriptInterpreter.sortBudget = 1000;
                        continue;
                    }
                    case 50: {
                        // Finishes the object; runScripts frees the slot of the object whose turn
                        // it is.
                        return true;
                    }
                    case 51: {
                        ScriptInterpreter.tilesetName = this.readString();
                        needsRedraw = true;
                        continue;
                    }
                    case 52: {
                        GameState.clearKeys(false);
                        continue;
                    }
                    case 53: {
                        // Spawns in layer 0 without raising the sort budget, so the new object
                        // stays at the end of the order until a later frame sorts.
                        this.spawnObject(this.readShort() & 0xFFFF, 0);
                        continue;
                    }
                    case 63: {
                        // Extended instruction: the next byte is the real opcode, 0-255. The mode
                        // bits decoded for opcode 63 still apply to its operands.
                        switch (ScriptInterpreter.opcode = (short) (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF)) {
                            case 0: {
                                ScriptInterpreter.overlayName = this.readString();
                                needsRedraw = true;
                                continue;
                            }
                            case 1: {
                                // Any non-zero anchor mode turns culling off. Modes 1-3 divide the
                                // screen into an 8, 16 or 15 cell grid, centred with the leftover
                                // pixels. Modes 4-6 keep the map tile size with a horizontally
                                // centred offset, and unknown modes keep the old grid.
                                this.anchorMode = (byte) this.readByte();
                                if (this.anchorMode != 0) {
                                    this.cullRange = -1;
                                }
                                switch (this.anchorMode) {
                                    case 0: {
                                        this.tileWidth = (short) GameEngine.mapTileWidth;
                                        this.tileHeight = (short) GameEngine.mapTileHeight;
                                        this.offsetX = 0;
                                        this.offsetY = 0;
                                        break;
                                    }
                                    case 1: {
                                        this.tileWidth = (short) (GameEngine.screenWidth >> 3);
                                        this.tileHeight = (short) (GameEngine.screenHeight >> 3);
                                        // Example: a 176-pixel wide screen gives 22-pixel cells
                                        // and offset 0 in mode 1. In mode 3 it gives 11-pixel
                                        // cells and offset (176 - 165) >> 1 = 5.
                                        this.offsetX = (short) (GameEngine.screenWidth - (this.tileWidth << 3) >> 1);
                                        this.offsetY = (short) (GameEngine.screenHeight - (this.tileHeight << 3) >> 1);
                                        break;
                                    }
                                    case 2: {
                                        this.tileWidth = (short) (GameEngine.screenWidth >> 4);
                                        this.tileHeight = (short) (GameEngine.screenHeight >> 4);
                                        this.offsetX = (short) (GameEngine.screenWidth - (this.tileWidth << 4) >> 1);
                                        this.offsetY = (short) (GameEngine.screenHeight - (this.tileHeight << 4) >> 1);
                                        break;
                                    }
                                    case 3: {
                                        this.tileWidth = (short) (GameEngine.screenWidth / 15);
                                        this.tileHeight = (short) (GameEngine.screenHeight / 15);
                                        this.offsetX = (short) (GameEngine.screenWidth - this.tileWidth * 15 >> 1);
                                        this.offsetY = (short) (GameEngine.screenHeight - this.tileHeight * 15 >> 1);
                                        break;
                                    }
                                    case 4: {
                                        this.tileWidth = (short) GameEngine.mapTileWidth;
                                        this.tileHeight = (short) GameEngine.mapTileHeight;
                                        this.offsetX = (short) (GameEngine.screenWidth - GameEngine.mapTileWidth >> 1);
                                        this.offsetY = (short) (-GameEngine.mapTileHeight >> 1);
                                        break;
                                    }
                                    case 5: {
                                        this.tileWidth = (short) GameEngine.mapTileWidth;
                                        this.tileHeight = (short) GameEngine.mapTileHeight;
                                        this.offsetX = (short) (GameEngine.screenWidth - GameEngine.mapTileWidth >> 1);
                                        this.offsetY = (short) (GameEngine.screenHeight - GameEngine.mapTileHeight >> 1);
                                        break;
                                    }
                                    case 6: {
                                        this.tileWidth = (short) GameEngine.mapTileWidth;
                                        this.tileHeight = (short) GameEngine.mapTileHeight;
                                        this.offsetX = (short) (GameEngine.screenWidth - GameEngine.mapTileWidth >> 1);
                                        this.offsetY = (short) (GameEngine.screenHeight - (GameEngine.mapTileHeight >> 1));
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                continue;
                            }
                            case 2: {
                                final int value = this.readByte();
                                int offset = this.readByte() << 1;
                                // Writes a 16-bit value into recordData at twice the operand; 63/3
                                // reads it back with a signed high byte.
                                ScriptInterpreter.recordData[offset++] = (byte) value;
                                ScriptInterpreter.recordData[offset] = (byte) (value >> 8);
                                continue;
                            }
                            case 3: {
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                final int offset = this.readByte() << 1;
                                this.storeValue(index, (ScriptInterpreter.recordData[offset] & 0xFF) + (ScriptInterpreter.recordData[offset + 1] << 8));
                                continue;
                            }
                            case 4: {
                                // -1 disables culling; runScripts computes the margin.
                                this.cullRange = (byte) this.readByte();
                                continue;
                            }
                            case 5: {
                                final int sound = this.readByte();
                                // The player is created on first use, and only while sound is on.
                                if (CGame.soundOn) {
                                    if (CGame.sound == null) {
                                        CGame.sound = new AudioPlayer();
                                    }
                                    CGame.sound.playEffect(sound);
                                }
                                continue;
                            }
                            case 6: {
                                // registers[index] = value || registers[index]
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                this.compareResult = (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]) == 0 && this.resolveValue(index) == 0 ? 0 : 1;
                                this.storeValue(index, this.compareResult);
                                continue;
                            }
                            case 7: {
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                // Logical not: 0 becomes 1 and any other value becomes 0.
                                this.compareResult = this.resolveValue(index) == 0 ? 1 : 0;
                                this.storeValue(index, this.compareResult);
                                continue;
                            }
                            case 8: {
                                // registers[index] = value && registers[index]
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                this.compareResult = (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]) != 0 && this.resolveValue(index) != 0 ? 1 : 0;
                                this.storeValue(index, this.compareResult);
                                continue;
                            }
                            // Masking the sign bit keeps the result in 0..n-1. A zero operand
                            // throws, and the handler at the bottom then stops the game.
                            case 9: {
                                // random number below the operand
                                this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], (ScriptInterpreter.random.nextInt() & Integer.MAX_VALUE) % this.readByte());
                                continue;
                            }
                            case 10: {
                                // Sets compareResult to 1 with about one chance in n; the
                                // remainder may be negative, but only zero counts.
                                if (ScriptInterpreter.random.nextInt() % this.readByte() == 0) {
                                    this.compareResult = 1;
                                    continue;
                                }
                                this.compareResult = 0;
                                continue;
                            }
                            case 11: {
                                // load level
                                final int level = this.readByte();
                                // Loads script level and rebuilds resources only where their names
                                // changed since the last load. It then recreates the map and
                                // buffers and restarts with one object at position 0 of the new
                                // script. It returns false in every case, ending this turn.
                                GameEngine.frameCounter = 0;
                                GameEngine.tickCounter = 0;
                                GameEngine.stepCounter = 0;
                                GameEngine.eventCounter = 0;
                                GameEngine.noTileset = false;
                                GameEngine.loading = true;
                                updateProgress(0);
                                updateProgress(5);
                                // If the script cannot be read, none of the resets below run.
                                if (loadScript(level, 0)) {
                                    ScriptInterpreter.savedHashes[7] = level;
                                    updateProgress(20);
                                    // The old table is dropped at once, and activeOrder stays null
                                    // until initSlots rebuilds both near the end.
                                    ScriptInterpreter.slotCount = 0;
                                    (ScriptInterpreter.objects = new ScriptInterpreter[1])[0] = new ScriptInterpreter(0, (short) 0);
                                    ScriptInterpreter.activeOrder = null;
                                    if (ScriptInterpreter.spriteSetName != null) {
                                        final int spriteHash = ScriptInterpreter.spriteSetName.hashCode();
                                        final int textHash = ScriptInterpreter.textFileName.hashCode();
                                        // With the same sprite set and text file as last time,
                                        // only the images are reloaded. Otherwise a new SpriteMap
                                        // is built and told whether the sprite set itself is
                                        // unchanged, and the text file is reloaded when tile data
                                        // exists.
                                        if (spriteHash == ScriptInterpreter.savedHashes[2] && textHash == ScriptInterpreter.savedHashes[9]) {
                                            ScriptInterpreter.spriteMap.loadImages();
                                        } else {
                                            ScriptInterpreter.spriteMap = null;
                                            ScriptInterpreter.spriteMap = new SpriteMap(ScriptInterpreter.spriteSetName, spriteHash == ScriptInterpreter.savedHashes[2]);
                                            updateProgress(40);
                                            if (tileData != null && tileData.length > 0) {
                                                GameEngine.loadText(ScriptInterpreter.textFileName);
                                            }
                                            ScriptInterpreter.savedHashes[2] = spriteHash;
                                            ScriptInterpreter.savedHashes[9] = textHash;
                                        }
                                    }
                                    updateProgress(80);
                                    ScriptInterpreter.firstLoad = true;
                                    mapCache = null;
                                    // Clears two cached hashes along with mapCache, so the map
                                    // data is rebuilt.
                                    ScriptInterpreter.savedHashes[5] = -1;
                                    ScriptInterpreter.savedHashes[6] = -1;
                                    updateProgress(85);
                                    int tilesetHash = -1;
                                    int overlayHash = -1;
                                    String mapSource;
                                    // A map name other than "*" in mapName is used as the map
                                    // source. Otherwise the tileset name is used for both.
                                    if (ScriptInterpreter.mapName != null && !ScriptInterpreter.mapName.equals("*")) {
                                        mapSource = ScriptInterpreter.mapName;
                                    } else {
                                        mapSource = ScriptInterpreter.tilesetName;
                                    }
                                    if (ScriptInterpreter.tilesetName != null && !ScriptInterpreter.tilesetName.equals("*")) {
                                        tilesetHash = ScriptInterpreter.tilesetName.hashCode();
                                        GameEngine.noTileset = false;
                                    } else {
                                        GameEngine.noTileset = true;
                                    }
                                    if (ScriptInterpreter.overlayName != null) {
                                        overlayHash = ScriptInterpreter.overlayName.hashCode();
                                    }
                                    boolean tilesetChanged = false;
                                    // The tileset image is reloaded when its name's hash changed
                                    // or savedHashes[8] is set; tilesetChanged then forces the
                                    // overlay to reload too.
                                    if (tilesetHash != ScriptInterpreter.savedHashes[0] || -1 != ScriptInterpreter.savedHashes[8]) {
                                        mainImage = null;
                                        if (!GameEngine.noTileset) {
                                            mainImage = loadImage("/" + ScriptInterpreter.tilesetName + ".png", null);
                                        }
                                        ScriptInterpreter.savedHashes[0] = tilesetHash;
                                        ScriptInterpreter.savedHashes[8] = -1;
                                        tilesetChanged = true;
                                    }
                                    updateProgress(90);
                                    // Without a tileset, a default 100 by 100 map of 16-pixel
                                    // tiles is set up.
                                    if (!GameEngine.noTileset) {
                                        if (loadMap(mapSource, 0, 0)) {
                                            setupMap();
                                            // Tileset width in tiles: a 128-pixel wide image with
                                            // 16-pixel tiles has 8 columns.
                                            tilesetColumns = mainImage.getWidth() / GameEngine.mapTileWidth;
                                        }
                                    } else {
                                        GameEngine.mapTileWidth = 16;
                                        GameEngine.mapTileHeight = 16;
                                        areaWidth = 100;
                                        areaHeight = 100;
                                        mapWidth = 100;
                                        mapHeight = 100;
                                        setupMap();
                                    }
                                    if (ScriptInterpreter.overlayName != null && !ScriptInterpreter.overlayName.equals("*")) {
                                        if (overlayHash != ScriptInterpreter.savedHashes[1] || tilesetChanged) {
                                            String tilesetPath = null;
                                            if (ScriptInterpreter.tilesetName != null && !ScriptInterpreter.tilesetName.equals("*")) {
                                                tilesetPath = "/" + ScriptInterpreter.tilesetName + ".png";
                                            }
                                            // Example: a 64 by 32 overlay with 16-pixel tiles
                                            // gives 4 columns and 8 tiles. The tileset path is
                                            // passed to loadImage along with the overlay path.
                                            overlayTileCount = (overlayColumns = (GameEngine.overlayImage = loadImage("/" + ScriptInterpreter.overlayName + ".png", tilesetPath)).getWidth() / GameEngine.mapTileWidth)
                                                    * GameEngine.overlayImage.getHeight() / GameEngine.mapTileHeight;
                                        }
                                    } else {
                                        overlayColumns = 0;
                                        overlayTileCount = 0;
                                    }
                                    // Stored even without an overlay, so in that case the hash is
                                    // -1.
                                    ScriptInterpreter.savedHashes[1] = overlayHash;
                                    // An image 1 pixel wide is treated as no tileset image.
                                    if (mainImage != null && mainImage.getWidth() == 1) {
                                        mainImage = null;
                                    }
                                    updateProgress(95);
                                    if (GameEngine.backBuffer == null) {
                                        GameEngine.createBuffers();
                                    } else {
                                        GameEngine.resetBuffers();
                                    }
                                    updateProgress(97);
                                    // The new object 0 starts at position 0 of the new script with
                                    // culling off. cameraReady false keeps every object invisible
                                    // until a camera opcode runs.
                                    initSlots();
                                    ScriptInterpreter.objects[0].cullRange = -1;
                                    cameraReady = false;
                                    drawnThisFrame = false;
                                    GameEngine.clearColor = 65535;
                                    updateProgress(100);
                                    // tilesetName is cleared, so the next level must set it again or
                                    // it loads without a tileset.
                                    ScriptInterpreter.tilesetName = null;
                                    GameEngine.loading = false;
                                    GameEngine.showLoading = false;
                                    // Sets the input timestamp 200 ms ahead and clears pending
                                    // keys.
                                    GameState.lastInputTime = System.currentTimeMillis() + 200L;
                                    GameState.clearKeys(false);
                                }
                                return false;
                            }
                            case 13: {
                                // append one string and a separator to another
                                final int targetIndex = this.readByte() - 2;
                                final int sourceIndex = this.readByte() - 2;
                                final StringBuffer sb = new StringBuffer(GameEngine.getString(targetIndex));
                                String suffix;
                                // Every source but one whose text is just "|" gets a "|" appended.
                                if (!(suffix = new String(GameEngine.getString(sourceIndex))).equals("|")) {
                                    suffix = suffix + "|";
                                }
                                sb.append(suffix);
                                GameEngine.setString(targetIndex, sb.toString());
                                continue;
                            }
                            case 14: {
                                GameEngine.textStyle = (byte) (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]);
                                continue;
                            }
                            case 15: {
                                // let the camera follow this object
                                followX = this.posX << 7;
                                followY = this.posY << 7;
                                updateCamera();
                                // In camera modes 1 and 5, a move larger than the jump threshold
                                // in pixels requests a full redraw. The first follow after a level
                                // load snaps the camera to the target and queues a map refresh.
                                if (cameraMode == 1 || cameraMode == 5) {
                                    if (Math.abs(lastFollowX - followX) > GameEngine.jumpThresholdX << 7 || Math.abs(lastFollowY - followY) > jumpThresholdY << 7 || needsRedraw) {
                                        needsRedraw = true;
                                    }
                                    if (ScriptInterpreter.firstLoad) {
                                        GameEngine.cameraX = followX - followOffsetX >> 7;
                                        GameEngine.cameraY = followY - followOffsetY >> 7;
                                        ScriptInterpreter.scrollPending = true;
                                        ScriptInterpreter.firstLoad = false;
                                    }
                                    lastFollowX = followX;
                                    lastFollowY = followY;
                                }
                                cameraReady = true;
                                continue;
                            }
                            case 16: {
                                ScriptInterpreter.spriteSetName = this.readString();
                                continue;
                            }
                            case 18: {
                                final int value = this.readByte();
                                // Absolute conditional jumps: 18 jumps when compareResult equals
                                // the value, and 19 when it differs.
                                final int target = this.readShort() & 0xFFFF;
                                if (this.compareResult == value) {
                                    this.scriptPos = target;
                                    this.returnPos = this.scriptPos;
                                }
                                continue;
                            }
                            case 19: {
                                final int value = this.readByte();
                                final int target = this.readShort() & 0xFFFF;
                                if (this.compareResult != value) {
                                    this.scriptPos = target;
                                    this.returnPos = this.scriptPos;
                                }
                                continue;
                            }
                            case 20: {
                                // jump table: pairs of (value, offset)
                                final int value = this.readByte();
                                final int count = this.readShort();
                                // Each entry is a 16-bit value and a 16-bit offset from the start
                                // of the table. With value 7 and entries (3, 10) and (7, 20),
                                // execution continues at tableStart + 20; with no match, scriptPos
                                // ends at tableStart + 4*count. Entries are read with readShort,
                                // so any remaining mode bits apply to them.
                                final int tableStart = this.scriptPos;
                                for (int i = 0; i < count; ++i) {
                                    if (value == this.readShort()) {
                                        this.scriptPos = tableStart + this.readShort();
                                        this.returnPos = this.scriptPos;
                                        break;
                                    }
                                    this.scriptPos += 2;
                                }
                                continue;
                            }
                            case 21: {
                                // Stores a 32-bit constant.
                                this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], this.readInt());
                                continue;
                            }
                            case 22: {
                                // Signed 16-bit offset from the offset's first byte: -20 read at
                                // position 300 continues at 280.
                                final int offset = (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF) | ScriptInterpreter.scriptBytes[this.scriptPos] << 8;
                                this.scriptPos += offset;
                                this.returnPos = this.scriptPos;
                                continue;
                            }
                            case 24: {
                                CGame.running = false;
                                return true;
                            }
                            case 27: {
                                // Only flags the object; its slot is cleared at its next turn in
                                // runScripts. A currentObject of -1 or a free slot is ignored.
                                if (this.currentObject >= 0 && this.currentObject < ScriptInterpreter.slotCount && ScriptInterpreter.objects[this.currentObject] != null) {
                                    ScriptInterpreter.objects[this.currentObject].removed = true;
                                }
                                continue;
                            }
                            case 30: {
                                // Raw byte, not subject to the operand mode bits.
                                cameraMode = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                continue;
                            }
                            case 31: {
                                final int textIndex = this.readByte() - 2;
                                final int value = this.readByte();
                                this.drawAnimated(4, this.readByte(), this.readByte(), textIndex, value);
                                continue;
                            }
                            case 35: {
                                GameState.loadKeyMap((byte) this.readByte());
                                continue;
                            }
                            case 36: {
                                this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], this.currentObject);
                                continue;
                            }
                            case 38: {
                                // 1 on success, 0 on failure.
                                this.compareResult = saveRecords() ? 1 : 0;
                                continue;
                            }
                            case 39: {
                                this.compareResult = loadRecords() ? 1 : 0;
                                continue;
                            }
                            case 50: {
                                // Chooses which strings persist: the base is stored 2 higher like
                                // other string operands, and the count is the number of 14-byte
                                // slots.
                                ScriptInterpreter.recordBase = this.readByte() - 2;
                                ScriptInterpreter.recordCount = this.readByte();
                                continue;
                            }
                            case 52: {
                                // character code at a position of a string
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                final int stringIndex = this.readByte() - 2;
                                final int charPos = this.readByte();
                                // Out-of-range positions store 0 instead of reading outside the
                                // string.
                                if (GameEngine.stringLength(stringIndex) > charPos && charPos >= 0) {
                                    this.storeValue(index, GameEngine.stringData[GameEngine.stringOffsets[stringIndex] + charPos]);
                                    continue;
                                }
                                this.storeValue(index, 0);
                                continue;
                            }
                            case 53: {
                                final char character = (char) this.readByte();
                                // Operands are the character, the string index plus 2 and the
                                // position, in that order.
                                GameEngine.setChar(this.readByte() - 2, this.readByte(), character);
                                continue;
                            }
                            case 62:
                            case 178: {
                                // centre the camera on a map tile
                                final int tileX = this.readByte();
                                final int tileY = this.readByte();
                                int shift = 7;
                                // Opcode 62 converts the tile position to pixels times 128, like
                                // other camera targets, while 178 shifts by 1 only. The camera
                                // jumps straight to the target with scrolling stopped, and the map
                                // is refreshed at the end of the frame.
                                if (ScriptInterpreter.opcode == 178) {
                                    shift = 1;
                                }
                                followX = tileX * GameEngine.mapTileWidth << shift;
                                followY = tileY * GameEngine.mapTileHeight << shift;
                                updateCamera();
                                lastFollowX = followX;
                                lastFollowY = followY;
                                scrollSpeedX = 0;
                                scrollSpeedY = 0;
                                GameEngine.cameraX = lastFollowX - followOffsetX >> 7;
                                GameEngine.cameraY = lastFollowY - followOffsetY >> 7;
                                cameraReady = true;
                                ScriptInterpreter.scrollPending = true;
                                continue;
                            }
                            case 66: {
                                // read a 32-bit entry from a table in the script
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                final int table = this.readShort() & 0xFFFF;
                                // Entry address table + 4*operand, little-endian; the top byte
                                // carries the sign.
                                final int offset = this.readByte() << 2;
                                this.storeValue(index, (ScriptInterpreter.scriptBytes[table + offset] & 0xFF)
                                        + ((ScriptInterpreter.scriptBytes[table + offset + 1] & 0xFF) << 8)
                                        + ((ScriptInterpreter.scriptBytes[table + offset + 2] & 0xFF) << 16)
                                        + (ScriptInterpreter.scriptBytes[table + offset + 3] << 24));
                                continue;
                            }
                            case 68: {
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                // Bitwise and; the result is also kept in compareResult.
                                this.compareResult = this.resolveValue(index) & (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++])
                                        : ScriptInterpreter.scriptBytes[this.scriptPos++]);
                                this.storeValue(index, this.compareResult);
                                continue;
                            }
                            case 73: {
                                // Adds 0-255 passes to this frame's sort budget; a total over 99
                                // sorts completely.
                                ScriptInterpreter.sortBudget += ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF;
                                continue;
                            }
                            case 75: {
                                // 1 if this object's last draw attempt was on screen.
                                this.compareResult = this.visibleFlag;
                                continue;
                            }
                            case 76: {
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                // Absolute value; Integer.MIN_VALUE stays negative.
                                this.storeValue(index, Math.abs(this.resolveValue(index)));
                                continue;
                            }
                            case 79: {
                                // reset a string to "|"
                                final int stringIndex = this.readByte() - 2;
                                int position = GameEngine.stringOffsets[stringIndex];
                                GameEngine.stringData[position] = 124;
                                position++;
                                // A string occupies stringData from its offset up to the next
                                // string's offset and is zero-terminated only when shorter than
                                // that. Its stringCache entry is set to -1, as with the other
                                // string writes.
                                if (position < GameEngine.stringOffsets[stringIndex + 1]) {
                                    GameEngine.stringData[position] = 0;
                                }
                                GameEngine.stringCache[stringIndex] = -1;
                                continue;
                            }
                            case 80: {
                                // copy one string into another
                                final int targetIndex = this.readByte() - 2;
                                final int sourceIndex = this.readByte() - 2;
                                final short sourceEnd = GameEngine.stringOffsets[sourceIndex + 1];
                                int dest = GameEngine.stringOffsets[targetIndex];
                                // Copies until the source range ends or a zero byte appears. The
                                // terminator is written only if it fits within the target's range.
                                for (int src = GameEngine.stringOffsets[sourceIndex]; src < sourceEnd && GameEngine.stringData[src] != 0; ++src) {
                                    GameEngine.stringData[dest] = GameEngine.stringData[src];
                                    ++dest;
                                }
                                if (dest < GameEngine.stringOffsets[targetIndex + 1]) {
                                    GameEngine.stringData[dest] = 0;
                                }
                                GameEngine.stringCache[targetIndex] = -1;
                                continue;
                            }
                            case 83: {
                                // String width in script units, width*64 divided by the cell
                                // width: 32 pixels with 16-pixel cells give 128.
                                this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], (GameEngine.stringWidth(this.readByte() - 2) << 7 >> 1) / this.tileWidth);
                                continue;
                            }
                            case 84: {
                                this.compareResult = GameState.lastKeyIndex;
                                this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], this.compareResult);
                                continue;
                            }
                            case 85: {
                                final int target = this.readByte();
                                this.returnPos = this.readShort() & 0xFFFF;
                                // Cross-object call: the target runs from the given address until
                                // it returns, then control comes back here. Calling this object's
                                // own slot acts like opcode 7.
                                if (this.pushCall(target)) {
                                    return false;
                                }
                                continue;
                            }
                            case 86: {
                                // Depth layer in the upper 16 bits, as for spawning.
                                this.layer = this.readByte() << 16;
                                continue;
                            }
                            case 87: {
                                final byte widthIndex = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                final byte heightIndex = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                this.storeValue(widthIndex, mapWidth);
                                this.storeValue(heightIndex, mapHeight);
                                continue;
                            }
                            case 95: {
                                // screen width and height
                                final byte widthIndex = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                final byte heightIndex = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                this.storeValue(widthIndex, GameEngine.screenWidth);
                                this.storeValue(heightIndex, GameEngine.screenHeight);
                                continue;
                            }
                            case 97: {
                                final byte index = ScriptInterpreter.scriptBytes[this.scriptPos++];
                                final int divisor;
                                if ((divisor = this.readByte()) != 0) {
                                    // Modulo, skipped when the divisor is 0.
                                    this.storeValue(index, this.resolveValue(index) % divisor);
                                }
                                continue;
                            }
                            case 100: {
                                // Consumes one operand byte into opcode, which the next fetch
                                // overwrites.
                                ScriptInterpreter.opcode = (short) (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF);
                                continue;
                            }
                            case 101: {
                                // Ping-pong animation step that does not yield.
                                this.playAnimation(true);
                                continue;
                            }
                            case 117: {
                                GameEngine.textMode = (byte) this.readByte();
                                continue;
                            }
                            case 118: {
                                // Sets the step offset directly. playAnimation keeps it unless the
                                // first frame or direction differs from its last call.
                                this.animFrame = (short) this.readByte();
                                continue;
                            }
                            case 119: {
                                // insert a number into a string
                                final int stringIndex = this.readByte() - 2;
                                // A position outside the string appends at the end. The number is
                                // inserted as decimal text, so 42 at position 0 of "x" gives
                                // "42x".
                                int at = this.readByte();
                                final int number = this.readByte();
                                final int plain = this.readByte();
                                final StringBuffer sb = new StringBuffer(GameEngine.getString(stringIndex));
                                if (at < 0 || at > sb.length()) {
                                    at = sb.length();
                                }
                                if (plain != 0) {
                                    sb.insert(at, String.valueOf(number));
                                } else {
                                    sb.insert(at, String.valueOf((long) number));
                                }
                                GameEngine.setString(stringIndex, sb.toString());
                                continue;
                            }
                            case 124: {
                                // Loads the text resource and remembers its name, so a later level
                                // load compares its hash.
                                GameEngine.loadText(ScriptInterpreter.textFileName = this.readString());
                                continue;
                            }
                            case 127: {
                                // string compare
                                final int firstIndex = this.readByte() - 2;
                                final int secondIndex = this.readByte() - 2;
                                // compareResult takes the String.compareTo value, negative, zero
                                // or positive: "abc" against "abd" gives -1.
                                this.compareResult = GameEngine.getString(firstIndex).compareTo(GameEngine.getString(secondIndex));
                                continue;
                            }
                            case 142: {
                                // Replaces a string with the operand's decimal text.
                                GameEngine.setString(this.readByte() - 2, Integer.toString(this.readByte()));
                                continue;
                            }
                            case 146: {
                                // Takes a 16-bit string index, still stored 2 higher.
                                GameEngine.stringCache[this.readShort() - 2] = -1;
                                continue;
                            }
                            case 147: {
                                // The width limit is passed in pixels, as the operand times the
                                // cell width.
                                this.compareResult = GameEngine.fitString(this.readByte(), this.readByte() - 2, this.readByte() - 2,
                                        this.readByte() * this.tileWidth);
                                continue;
                            }
                            case 158: {
                                clipX = (short) this.readByte();
                                clipY = (short) this.readByte();
                                clipWidth = (short) this.readByte();
                                clipHeight = (short) this.readByte();
                                clipEnabled = true;
                                clipDirty = true;
                                continue;
                            }
                            case 165: {
                                this.compareResult = GameState.pendingCount;
                                continue;
                            }
                            // The result is the masked bit itself, not 1: with bit 3 set it is 8.
                            // Shift binds tighter than &, so the register is tested against 1 <<
                            // n.
                            case 167: {
                                // test a bit of a register
                                this.compareResult = this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) & 1 << (ScriptInterpreter.operandMode != 0 ? this.resolveValue(ScriptInterpreter.scriptBytes[this.scriptPos++]) : ScriptInterpreter.scriptBytes[this.scriptPos++]);
                                continue;
                            }
                            case 169: {
                                // write a 32-bit entry into a table in the script
                                final int value = this.readByte();
                                final int table = this.readShort() & 0xFFFF;
                                final int offset = this.readByte() << 2;
                                ScriptInterpreter.scriptBytes[table + offset] = (byte) value;
                                ScriptInterpreter.scriptBytes[table + offset + 1] = (byte) (value >> 8);
                                ScriptInterpreter.scriptBytes[table + offset + 2] = (byte) (value >> 16);
                                ScriptInterpreter.scriptBytes[table + offset + 3] = (byte) (value >> 24);
                                continue;
                            }
                            case 170: {
                                // Script units to pixels: 32 units with 16-pixel cells give 8.
                                this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], this.readByte() * this.tileWidth >> 6);
                                continue;
                            }
                            case 172: {
                                int mode;
                                // 0 or 1 selects 1; any other value selects -1.
                                if ((mode = this.readByte()) == 0) {
                                    mode = 1;
                                }
                                if (mode != 1) {
                                    mode = -1;
                                }
                                AudioPlayer.loopCount = mode;
                                continue;
                            }
                            case 176: {
                                // Box type 9 with script-unit sizes; unlike opcodes 33 and 63/251,
                                // these sizes are not raised to a 1-pixel minimum.
                                this.drawBox((short) 9, (short) (this.scaleWidth(this.readShort()) >> 7), (short) (this.scaleHeight(this.readShort()) >> 7), (short) this.readShort(),
                                        (short) this.readShort());
                                continue;
                            }
                            case 177: {
                                // string length
                                this.storeValue(ScriptInterpreter.scriptBytes[this.scriptPos++], GameEngine.stringLength(this.readByte() - 2));
                                continue;
                            }
                            case 194: {
                                switch (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF) {
                                    case 0: {
                                        if (this.cachedNumber == -1) {
                                            final String line;
                                            if ((line = this.readIniLine(3)).length() == 0) {
                                                this.cachedNumber = 0;
                                            } else {
                                                try {
                                                    this.cachedNumber = Integer.parseInt(line);
                                                } catch (Exception ex) {
                                                    this.cachedNumber = 0;
                                                }
                                            }
                                        }
                                        this.compareResult = this.cachedNumber;
                                        continue;
                                    }
                                    case 1: {
                                        // Copies a line into a string and leaves its length in
                                        // compareResult, which is 0 when the line is absent.
                                        final int lineIndex = this.readByte();
                                        final int targetIndex = this.readByte() - 2;
                                        final String line = this.readIniLine(lineIndex);
                                        this.compareResult = line.length();
                                        GameEngine.setString(targetIndex, line);
                                        continue;
                                    }
                                    case 2: {
                                        // check that a resource exists
                                        String path;
                                        // A missing leading slash is added, so the lookup through
                                        // Class.getResourceAsStream is absolute.
                                        if (!(path = this.readString()).startsWith("/")) {
                                            path = "/" + path;
                                        }
                                        this.compareResult = 1;
                                        if (CGame.midlet.getClass().getResourceAsStream(path) == null) {
                                            this.compareResult = 0;
                                        }
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case 195: {
                                // Consumes one operand byte with no other effect.
                                this.scriptPos++;
                                continue;
                            }
                            case 196: {
                                switch (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF) {
                                    case 0: {
                                        // Subcommands 0 and 1 read and discard one and three
                                        // operands.
                                        this.readByte();
                                        continue;
                                    }
                                    case 1: {
                                        this.readByte();
                                        this.readByte();
                                        this.readByte();
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case 225: {
                                // Turns the loading screen on for later progress updates; level
                                // load and record access turn it off when they finish.
                                GameEngine.showLoading = true;
                                continue;
                            }
                            case 229: {
                                // 32-bit clear colour.
                                GameEngine.clearColor = this.readInt();
                                continue;
                            }
                            case 238: {
                                // The target reference goes through readByte, so a mode bit makes
                                // it indirect.
                                this.storeValue(this.readByte(), this.animFrame);
                                this.compareResult = this.animFrame;
                                continue;
                            }
                            case 239: {
                                // read a flag and a value from "/gmg", or from the ini file
                                final int targetIndex = this.readByte() - 2;
                                final InputStream stream;
                                String flag;
                                String value;
                                if ((stream = getClass().getResourceAsStream("/gmg")) == null) {
                                    flag = this.readIniLine(1);
                                    value = this.readIniLine(4);
                                } else {
                                    flag = readLine(stream);
                                    value = readLine(stream);
                                }
                                this.compareResult = 0;
                                if (flag.equals("t") && !value.equals("Null")) {
                                    GameEngine.setString(targetIndex, value);
                                    this.compareResult = 1;
                                }
                                if (stream != null) {
                                    stream.close();
                                }
                                continue;
                            }
                            case 240: {
                                switch (ScriptInterpreter.scriptBytes[this.scriptPos++] & 0xFF) {
                                    // The string operand is fetched and discarded, and sound stops
                                    // before the MIDlet is destroyed.
                                    case 126: {
                                        // quit the application
                                        GameEngine.getString(this.readByte() - 2);
                                        if (CGame.sound != null) {
                                            CGame.sound.stopAll();
                                        }
                                        CGame.midlet.destroyApp(true);
                                        CGame.midlet.notifyDestroyed();
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                            case 251: {
                                final int widthArg = this.readShort();
                                final int scaledWidth;
                                // Box type 11 at the top-left corner, with sizes converted as in
                                // opcode 33, including the 1-pixel minimum.
                                final int width = ((scaledWidth = this.scaleWidth(widthArg) >> 7) == 0 && widthArg > 0) ? 1 : scaledWidth;
                                final int heightArg = this.readShort();
                                final int scaledHeight;
                                final int height = ((scaledHeight = this.scaleHeight(heightArg) >> 7) == 0 && heightArg > 0) ? 1 : scaledHeight;
                                this.drawBox((short) 11, (short) width, (short) height, (short) 0, (short) 0);
                                continue;
                            }
                            case 255: {
                                // Consumes one operand byte with no other effect.
                                this.scriptPos++;
                                continue;
                            }
                            default: {
                                // Unknown extended opcodes are ignored, and their operand bytes
                                // are not skipped.
                                continue;
                            }
                        }
                    }
                    default: {
                        // Unknown base opcodes are ignored in the same way.
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            // Any runtime error, such as an index out of range or a zero modulus in opcode 63/9,
            // stops the game.
            e.printStackTrace();
            CGame.running = false;
            return true;
        }
    }

    /**
     * Returns line lineIndex, counted from 0, of the "/ini" resource. When the resource is missing
     * or has fewer lines it returns an empty string. The stream is closed whether a line is found
     * or not.
     */
    private String readIniLine(int lineIndex) {
        final InputStream ini;
        if ((ini = CGame.midlet.getClass().getResourceAsStream("/ini")) != null) {
            int currentLine = 0;
            String line;
            try {
                while ((line = readLine(ini)) != null) {
                    if (currentLine == lineIndex) {
                        return line;
                    }
                    ++currentLine;
                }
            } finally {
                try {
                    ini.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }
}
