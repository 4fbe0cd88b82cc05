/*
 * Runs the map scene of the client: it parses the server's map, unit, quest, war and reward-board
 * messages into tables and a 1024-slot unit array, and draws, updates and takes input for them in
 * paint. Walking uses a navigation mesh of triangles: readMapContents builds their bounding boxes
 * and shared-edge links, findPath runs a breadth-first search over those links, and
 * buildPathPoints turns the result into edge-midpoint waypoints that stepAlongPath follows frame
 * by frame. Key and touch moves pass through checkTriggers, which can stop a step to open an area
 * script, talk to a spawn actor, offer a door transfer or dig a pick spot. Map changes go through
 * requestTransfer and paint's loading scene, which fetches map data and the tile set when missing
 * and then resumes any multi-map route that continuePath tracks. The world-map overview and the
 * reward board share tileMapAlt and the objects array, and phase records which of the two is
 * loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Within this class only the constructor writes slot 0 of units, so playerPet stays there;
 * freeSlot and petSlot stop before slot 0.
 */
public final class GameState extends Scene {

    /**
     * Progress of the map load: paint's loading scene starts work when it is 0, readMapData sets
     * 1000 to 9000 before each section it parses and 10001 once the whole block is read, so an
     * exception leaves the number of the section that failed; paint treats 10000 and above as
     * loaded.
     */
    public int state;
    /**
     * Second string of the names block that ends readMapContents.
     */
    public String mapTitle;
    /**
     * Three strings per entry of wallIds, at i*3, i*3+1 and i*3+2, read back by mapRegion, mapName
     * and mapInfo.
     */
    public StringUtil textTable;
    /**
     * Two strings per world-map point: i*2 is compared with mapRegion by openWorldMap to preselect
     * a point and is drawn as the heading, i*2+1 is drawn below it.
     */
    StringUtil labelTable;
    /**
     * Map id on which drawBattleTimer draws the framed countdown or the scores; set by
     * readBattleInfo and readGuildWar.
     */
    int sizeAVal;
    /**
     * Map id on which drawBattleTimer shows the war countdown or scores and polls the cannon, but
     * only while bossFight is set.
     */
    int sizeBVal;
    /**
     * Side in the guild war: its parity decides which of the two team sizes spawnTeams puts on the
     * left and which side spawnSparks uses, and team 0 puts the second guild name first in
     * mapLabel.
     */
    public byte team;
    /**
     * Number of live entries in the particle arrays; setWeather sets 20 for modes 2 and 3 and 5
     * for mode 5.
     */
    private int particleCount;
    private int[] particleXs;
    private int[] particleYs;
    /**
     * Per particle, 0 or 1 in the falling modes, selecting both the sprite and the speed; in mode
     * 5 it is a countdown of frames before that slot's animation starts.
     */
    private byte[] particleTypes;
    /**
     * Vertex coordinates of each nav-mesh triangle in map-local pixels, the map origin already
     * subtracted; vertexIndex numbers these vertices 1, 2 and 3 for the 0, 1 and 2 arrays.
     */
    private short[] triX0;
    private short[] triY0;
    private short[] triX1;
    private short[] triY1;
    private short[] triX2;
    private short[] triY2;
    /**
     * Inclusive bounding box of each triangle (width and height are max - min + 1), letting
     * triangleAt skip most triangles before the exact polygon test.
     */
    private short[] triMinX;
    private short[] triMinY;
    private short[] triW;
    private short[] triH;
    // up to three neighbour triangles per triangle, 10 bits each, stored as index + 1
    private int[] triSlotMask;
    /**
     * Breadth-first distance from the start triangle during findPath: 1 at the start, 32767 for
     * triangles not reached yet; buildPathPoints walks it back down from the goal.
     */
    private short[] triDist;
    /**
     * Pipe-separated labels; drawUnitImage shows the token at unit.index, readMapContents sets it
     * from the names block and readGuildWar's full-state event rebuilds it from the two guild
     * names.
     */
    String mapLabel;
    /**
     * Number of spawn points read by readSpawns; it sizes actorSlots and the spawn arrays.
     */
    private short spawnCount;
    /**
     * Per spawn point: position, actor kind, and two bytes; setSpawn passes spawnFlagA as
     * setPosition's third argument and stores spawnFlagB as the actor's level.
     */
    private short[] spawnX;
    private short[] spawnY;
    private short[] spawnType;
    private byte[] spawnFlagA;
    private byte[] spawnFlagB;
    /**
     * Number of image ids with anchor offsets; drawUnitImage indexes iconDx and iconDy by image
     * id.
     */
    private short iconCount;
    private byte[] iconDx;
    private byte[] iconDy;
    /**
     * Map ids in the order of textTable's triples; mapRegion, mapName and mapInfo use the first
     * matching index and return an empty string when none matches.
     */
    private short[] wallIds;
    // The map whose props and doors open by unlock group (isUnlocked, isDoorOpen).
    private static final int siegeMapId = 305;
    // Bounds of the board count that readBoardResult changes by the server's delta.
    private static final int minChange = 0;
    private static final int maxChange = Integer.MAX_VALUE;
    /**
     * Number of notice lines in logBuffer, capped at logLengths.length (8) by readNotices;
     * drawWorld shows them and sets it back to 0 when logTicks runs out.
     */
    private int logLength;
    /**
     * Set only at the end of a fully parsed map block in readMapData; paint's loading scene
     * requests map data again while it is false.
     */
    private boolean cannonActive;
    /**
     * Number of nav-mesh triangles; every tri array and triSlotMask has this length after
     * readMapContents.
     */
    private short triangleCount;
    /**
     * Signed seconds from readGuildWar; bossDeadline = now - bossSeconds * 1000, so -90 puts the
     * deadline 90 s ahead and drawBattleTimer counts down to it.
     */
    private int bossSeconds;
    private long bossDeadline;
    /**
     * Id written at the head of battleActionRequest; the three battle readers and readGuildWar
     * overwrite it.
     */
    private int eventTag;
    /**
     * Scores from readGuildWar that drawBattleTimer prints once the war runs.
     */
    private short bossScoreA;
    private short bossScoreB;
    /**
     * Command id from readCommandResult, sent back with action 3 or 13 when the matching dialog
     * keys arrive in paint.
     */
    private int lastCommand;
    /**
     * Unlock groups from readUnlockGroups: group g owns groupSizes[g] positions from
     * groupOffsets[g] in itemX/itemY, and blockedGroups[g] is the door id isDoorOpen ties to bit g
     * of unlockMask.
     */
    private byte[] groupSizes;
    private short[] groupOffsets;
    private byte[] blockedGroups;
    private short[] itemX;
    private short[] itemY;
    /**
     * Player id that owns the board; readBoardResult changes a cell differently when it is the
     * player.
     */
    private int eventOwner;
    /**
     * Board counter kept at 0 or above by readBoardResult.
     */
    private int eventCount;
    private byte[] blobData;
    /**
     * One bit per mine row, set while that mine is dug; kept by setMine and cleared by readMines.
     */
    private int pickedMask;
    /**
     * Destination of the last travelRequest; continuePath walks straight to targetX/targetY once
     * the player is on targetMap.
     */
    private short targetMap;
    private short targetX;
    private short targetY;
    /**
     * Route from startRoute: each int carries a door id in its high 16 bits, and pathBlockedTarget
     * indexes the next door to walk to.
     */
    private int[] pathData;
    /**
     * Frontier of findPath's breadth-first search; expandFrom appends to it and reachCount is how
     * many entries are filled.
     */
    private short[] reachQueue;
    private short reachCount;
    /**
     * Sprites of the world-map and board views drawn on tileMapAlt: readBoardObjects fills the
     * first count entries and adds 96 empty Sprites after them, which openBoard, updateBoardCell
     * and updateBoardMarker claim from the top down.
     */
    private Sprite[] objects;
    /**
     * World-map point data from readWorldPoints, one entry per point, all arrays sharing the same
     * index.
     */
    private short[] portalKind;
    private short[] portalParamA;
    private short[] portalParamB;
    /**
     * Point positions on tileMapAlt, used for the route lines, the touch buttons and the selection
     * cursor.
     */
    private short[] pointX;
    private short[] pointY;
    /**
     * Cost the overview compares with playerPet.points before offering travel; it is also printed
     * under the labels.
     */
    private byte[] pointFlagsA;
    /**
     * Links to neighbouring points stored as index + 1, 0 for none; the overview moves along
     * pointFlagsB, pointDirs1, pointDirs2 and pointDirs3 with the key pairs walkKey uses for
     * directions 0, 3, 1 and 2, and drawRoute draws a line only for positive links.
     */
    private byte[] pointFlagsB;
    private byte[] pointDirs1;
    private byte[] pointDirs2;
    private byte[] pointDirs3;
    public BinArchive mainArchive;
    public BinArchive spriteArchive;
    public BinArchive tileArchive;
    int extraY;
    /**
     * Mode drawWeather draws: 2 and 3 animate particles, 5 plays five button animations, others
     * draw nothing; requestTransfer resets it to 0.
     */
    int weatherMode = 0;
    /**
     * Chooses between countdown and scores in drawBattleTimer; readGuildWar sets it on the start
     * event and from the full-state event.
     */
    public boolean battleStarted = false;
    /**
     * Team sizes from the last spawnTeams call; spawnSparks uses sizeB for side 0 and sizeA for
     * side 1.
     */
    private int sizeA = 1;
    private int sizeB = 1;
    /**
     * Set while the player's side holds the cannon; checkCannonAttack only fires while it is set.
     */
    private boolean pendingFlag = false;
    /**
     * Id of the cannon holder; the player counts as holder when this is the player's id or any of
     * the first five team ids.
     */
    private int pendingSlotIdx = 0;
    /**
     * Time of the last cannon shot or capture; checkCannonAttack waits 22 s from it.
     */
    private long lastCannonTime = 0L;
    public boolean optionToggle = true;
    /**
     * Map position of the last touch; drawHud plays the tap marker there while hoverFlashTicks
     * counts down from the 8 handlePointer sets.
     */
    private int hoverX = 0;
    private int hoverY = 0;
    /**
     * Last touch screen position; handlePointer ignores a touch until it moves away from it.
     */
    private int lastMouseX = 0;
    private int lastMouseY = 0;
    private int hoverFlashTicks = 0;
    /**
     * Script segment of the last area trigger; handleMove starts it after a trigger, and the other
     * triggers set -1 so no segment starts.
     */
    private short selectedPoint = 0;
    /**
     * Blocks the spawn-actor and pick triggers until tickInteraction has counted messageTicks
     * down.
     */
    public boolean interactionLocked = false;
    /**
     * Segment the player already stands in, so checkTriggers fires each area once per entry; reset
     * to -1 once the player is outside every area and not on a path.
     */
    private short lastSelectedPoint = -1;
    /**
     * Door id of the last door prompt; the confirming dialog keys in paint pass it as the target
     * of requestTransfer type 0.
     */
    private short pendingCost = 1000;
    /**
     * Door id already prompted for while the player stays on it (readPosition also sets it after a
     * transfer), so checkTriggers does not ask again; -1 once off every door.
     */
    private short pendingItemType = 0;
    /**
     * Frames left before interactionLocked clears; lockInteraction sets 100 and tickInteraction
     * counts down once per update.
     */
    private int messageTicks = 100;
    /**
     * Frames the notice box stays on screen; readNotices sets 32 when any line arrives.
     */
    private short logTicks = 0;
    /**
     * Banner text from showBanner; drawWorld shows it while logActive, counting logFrame up to
     * 200.
     */
    private String logText = "";
    private int logFrame = 0;
    private boolean logActive = false;
    /**
     * Type of the last requestTransfer, kept with pendingArg so paint's transfer scene can resend
     * the same request and pick the failure message.
     */
    private byte logPage = 0;
    private int pendingArg = 0;
    /**
     * Random index picked after each load to select the map music track.
     */
    public int rowCount = 0;
    /**
     * Set by server events; update then requests transfer type 2 as soon as neither the guild nor
     * the shop panel is visible, and stops updating units meanwhile.
     */
    public boolean exitRequested = false;
    // Text shown with message 397 when the relation request is accepted.
    public String requestArg;
    // Nav triangle of the team leader the avatar follows, set when a team forms under another leader.
    public int focusTile = -1;
    // Timeout in ms while the map's tile set is built from record 16855, 10000 otherwise.
    public int loadTimeout = 10000;
    // The character was left online in offline hosting (entered directly, LoginScreen.readCharacterList);
    // the hosting result is fetched once it is in the world.
    public boolean offline = false;
    /**
     * Looked up by linkTriangles with the product of two 1-based vertex numbers; the stored value
     * times 10 is the bit offset of that edge's neighbour field in triSlotMask.
     */
    private byte[] emptyBytes = {0, 0, 0, 1, 0, 0, 2};
    /**
     * Index into pathData of the next door on a multi-map route, or -1 when no route is pending;
     * paint's loading scene calls continuePath after each load while it is 0 or more.
     */
    private short pathBlockedTarget = -1;
    /**
     * True while playerPet follows waypoints from findPath; update steps along them and stores
     * stepAlongPath's result, which turns false on arrival.
     */
    boolean pathBlocked = false;
    /**
     * Which view tileMapAlt holds: 1 after openWorldMap, 2 after openBoard, so switching between
     * the two reloads the archive.
     */
    private byte phase = 0;
    /**
     * Selected point of the world-map overview in scene 3.
     */
    private int bossCount = 0;
    /**
     * Set from the war state of readGuildWar's full-state event and cleared by its result event;
     * drawBattleTimer draws on map sizeBVal only while it is set.
     */
    private boolean bossFight = false;
    public int currentMap = -1;
    /**
     * One value per tower 0-10 drawn in the tower panel; in the split mode of drawHud its low 4
     * bits and high 4 bits are two separate counts.
     */
    public byte[] counts = new byte[11];
    /**
     * Owner side per tower: 0 and 1 get their own colours (grey when the count is 0), any other
     * value a third colour.
     */
    byte[] statusFlags = new byte[11];
    /**
     * Map id per tower; isTowerMap checks the player's map against them and readCampWar names
     * towers with mapName.
     */
    private short[] statusIds = new short[11];
    /**
     * With currentIndex (the tower the player is at, 0-10), decides whether drawHud splits the
     * count: it does when currentIndex is 1, 4 or 7 and modeA is neither 0 nor 1.
     */
    public int modeA = 0;
    public int currentIndex = 0;
    public int scoreA = 0;
    public int scoreB = 0;
    public int scoreC = 0;
    public int scoreD = 0;
    /**
     * Drawn in the tower panel only when non-zero.
     */
    private int bonusA = 0;
    private int bonusB = 0;
    /**
     * Board flag from readBoard; updateBoardMarker keeps its marker sprite only while it is set.
     */
    private boolean pendingBoolean = false;
    /**
     * Reward from readBoard, announced with message 502 when openBoard runs and it is above 0.
     */
    private int pendingReward = 0;
    // The reward board's pieces (readBoard reads them whole, the board updates slot by slot).
    private Inventory board = new Inventory();
    // Unlock groups of the siege map that are open, one bit per group (map event 11).
    private long unlockMask;
    /**
     * Every map unit by slot; slots whose state is 0 count as free, freeSlot hands them out from
     * the top, and slot 0 is playerPet.
     */
    Sprite[] units = new Sprite[1024];
    /**
     * The player's pet; its timer holds the character id, which findUnit, findPet and the team
     * table compare against.
     */
    public Pet playerPet;
    public Pet partnerPet;
    /**
     * Main map; tileMapAlt carries the world-map overview and the reward board instead.
     */
    public TileMap tileMap;
    TileMap tileMapAlt;
    QuestLog script;
    /**
     * Spawn actors by spawn index, null while that spawn is hidden; readSpawns resizes it to
     * spawnCount.
     */
    private MapActor[] actorSlots;
    /**
     * Notice lines concatenated; logLengths keeps each line's length so drawWorld can cut them
     * apart again.
     */
    private StringBuffer logBuffer;
    private byte[] logLengths;
    /**
     * Rows read as owner map, quest id, x, y and a filter byte by drawQuestIcons.
     */
    private RecordTable questIcons;
    /**
     * The widths match the reads below: a byte door id in column 0, a destination map in 1, shorts
     * in 2-7 of which 4-7 are the trigger rectangle x, y, width and height, and a trailing byte.
     */
    private RecordTable doorTable;
    /**
     * Tile index, frame byte and x, y per decoration drawn by drawDecorations.
     */
    private RecordTable decorTable;
    /**
     * Trigger rectangles x, y, width, height, each checked by checkTriggers against script
     * segments.
     */
    private RecordTable areaTable;
    /**
     * Pick spots as x, y, quest id and quest step.
     */
    private RecordTable picks;
    /**
     * Mine spots as x, y and a byte passed to setPosition for the effect actor.
     */
    private RecordTable mines;
    /**
     * One row per board cell; updateBoardCell reads column 0 as level, 1 as size, 3 as flags and 4
     * as mark type.
     */
    private RecordTable rewardTable;

    /**
     * Fills slots 1-1023 with placeholder Sprites so loops over units can read state without null
     * checks, puts playerPet in slot 0 with the logged-in character id, and creates both tile
     * maps, the quest log and the empty tables.
     */
    public GameState(GameMain owner) {
        super((byte) 0, 4096, owner);
        for (int i = 1; i < 1024; i++, i = (short) i) {
            units[i] = new Sprite(this, (short) i);
        }
        playerPet = new Pet(this, (byte) 1, (short) 0, 0);
        playerPet.timer = Loader.instance.charId;
        partnerPet = new Pet(this, (byte) 15, (short) 0, 0);
        units[0] = playerPet;
        tileMap = new TileMap(this);
        tileMapAlt = new TileMap(this);
        script = new QuestLog(this);
        actorSlots = new MapActor[10];
        logBuffer = new StringBuffer();
        logLengths = new byte[8];
        questIcons = new RecordTable(new byte[]{});
        doorTable = new RecordTable(new byte[]{1, 2, 2, 2, 2, 2, 2, 2, 1});
        decorTable = new RecordTable(new byte[]{1, 1, 2, 2});
        areaTable = new RecordTable(new byte[]{2, 2, 2, 2});
        picks = new RecordTable(new byte[]{});
        mines = new RecordTable(new byte[]{});
        rewardTable = new RecordTable(new byte[]{});
    }

    /**
     * Fires the cannon every 22 s while the player's side holds it and the player is the holder or
     * on the holder's team. Example: capture at time t sets lastCannonTime, drawBattleTimer keeps
     * calling this, the first shot goes at t + 22 s and the wait restarts from then.
     */
    private void checkCannonAttack() {
        if (pendingFlag) {
            int controlsCannon;
            if (playerPet.timer == pendingSlotIdx) {
                controlsCannon = 1;
            } else {
                controlsCannon = 0;
            }
            // With a team active the first five team ids are checked, so a teammate's capture also
            // lets this client fire.
            if (manager.worldPanel.activeIndex > 0) {
                for (int i = 0; i < 5; i++) {
                    int memberId = manager.worldPanel.scoreTable.getIntValue(0, i);
                    if (memberId != 0 && memberId == pendingSlotIdx) {
                        controlsCannon = 1;
                    }
                }
            }
            // Whole seconds since lastCannonTime; 21.9 s truncates to 21 and keeps waiting.
            if (controlsCannon != 0 && (int) ((System.currentTimeMillis() - lastCannonTime) / 1000L) >= 22) {
                manager.queuePacket(battleActionRequest(1), true);
                lastCannonTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Takes one step of a route: on the target map it walks straight to the target, otherwise it
     * walks to the centre of the next door listed in pathData and advances the index. Example:
     * door rectangle x 100, width 40, y 200, height 20 gives the point (120, 210).
     */
    private void continuePath() {
        pathBlocked = false;
        // Arriving on the target map ends the route, so pathBlockedTarget goes to -1 and the paint
        // loading scene stops calling this.
        if (targetMap == playerPet.mapId) {
            pathBlockedTarget = -1;
            pathBlocked = walkTo(targetX, targetY);
        } else {
            // A door id with no row in doorTable returns with pathBlocked false and the index
            // unchanged, so the next load retries the same door.
            if (pathBlockedTarget < pathData.length) {
                int doorId = pathData[pathBlockedTarget] >> 16;
                for (int i = 0; i < doorTable.rowCount; i++) {
                    if (doorTable.getByte((byte) 0, i) == doorId) {
                        int centerX = doorTable.getShort((short) 4, i) + (doorTable.getShort((short) 6, i) >> 1);
                        short top = doorTable.getShort((short) 5, i);
                        pathBlocked = walkTo(centerX, (doorTable.getShort((short) 7, i) >> 1) + top);
                        pathBlockedTarget++;
                        return;
                    }
                }
                return;
            }
            // Past the end of pathData without reaching targetMap the route is dropped and a
            // message is shown.
            pathBlockedTarget = -1;
            manager.messagePanel.showText("\u4ece\u4f60\u6240\u5728\u7684\u5730\u65b9|\u65e0\u6cd5\u5230\u8fbe\u76ee\u7684\u5730");
        }
    }

    // -1 when the point lies on the edge, 1 when a ray from the point crosses it, else 0
    static int edgeCrossing(int px, int py, int x1, int y1, int x2, int y2) {
        // cross equals px * dy exactly when (px - x1) * dy == (py - y1) * (x2 - x1), that is, when
        // the point lies on the line through the edge.
        int dy = y2 - y1;
        int cross = x1 * dy + (py - y1) * (x2 - x1);
        int result;
        if (cross == px * dy) {
            // On that line the result is -1 only inside the edge's bounding box; beyond the ends
            // the point lies on the extension and the edge is not crossed.
            result = px < x1 && px < x2 || px > x1 && px > x2 || py < y1 && py < y2 || py > y1 && py > y2 ? 0 : -1;
        } else if (y1 == y2) {
            result = 0;
        } else {
            // Only a py in the half-open span (lower y, upper y] counts, so a ray through a vertex
            // shared by two edges is counted for just one of them.
            if (y1 < y2) {
                if (py <= y1 || py > y2) {
                    return 0;
                }
                dy = -dy;
                cross = -cross;
            } else if (py <= y2 || py > y1) {
                return 0;
            }
            // Both branches reduce to the edge's x at height py being at or right of px, a ray
            // toward +x. Example: edge (10,0)-(0,10) and point (2,2): cross 80 and dy 10 flip to
            // -80 <= -20, giving 1.
            result = cross <= dy * px ? 1 : 0;
        }
        return result;
    }

    /**
     * Screen position of board cell 0-15 on a 4x4 diamond grid: each column step moves 28 left and
     * 15 down, each row step 28 right and 15 down. Example: cell 6 is column 2, row 1, giving x
     * 224 - 28 = 196 and y 212 + 45 = 257.
     */
    private int boardCoord(int cell, boolean horizontal) {
        int column = cell % 4;
        int row = (cell - cell % 4) / 4;
        int screenX = 224 + (row - column) * 56 / 2;
        int screenY = 212 + (column + row) * 30 / 2;
        return !horizontal ? screenY : screenX;
    }

    /**
     * Places one marker actor per team member on each side of the war field; the side count order
     * depends on team's parity, and each row steps 30 px right and 20 px up from i = 1. Example:
     * left member 0 stands at (77, 391).
     */
    private void spawnTeams(byte firstSize, byte secondSize) {
        this.sizeA = firstSize;
        sizeB = secondSize;
        byte leftCount = team % 2 == 0 ? firstSize : secondSize;
        byte rightCount = team % 2 == 0 ? secondSize : firstSize;
        for (int i = 0; i < leftCount; i++) {
            short slot = freeSlot();
            MapActor actor = new MapActor(this, slot, 0, (byte) 10);
            actor.setPosition((i - 1) * 30 + 107, 371 - (i - 1) * 20, 3);
            actor.changeDirection(0);
            units[slot] = actor;
        }
        for (int i = 0; i < rightCount; i++) {
            short slot = freeSlot();
            MapActor actor = new MapActor(this, slot, 0, (byte) 10);
            actor.setPosition((i - 1) * 30 + 570, 253 - (i - 1) * 20, 3);
            actor.changeDirection(1);
            units[slot] = actor;
        }
    }

    /**
     * Stores neighbour + 1 (0 meaning none) in the 10-bit field picked by the shared edge's vertex
     * numbers, so indexes up to 1022 fit; the OR needs that field to still be 0, which holds
     * because each pair of triangles is linked once in readMapContents.
     */
    private void linkTriangles(int triangle, int neighbour, int vertexA, int vertexB) {
        triSlotMask[triangle] |= neighbour + 1 << emptyBytes[vertexA * vertexB] * 10;
    }

    /**
     * Walks back from the goal triangle to start through neighbours whose triDist is one less,
     * writing the midpoint of each crossed edge as a waypoint; recursion depth equals the path
     * length.
     */
    private void buildPathPoints(Sprite unit, int start, int current) {
        short ax = 0;
        if (start != current) {
            int step = triDist[current] - 1;
            int links = triSlotMask[current];
            int edge = 0;
            // Fields are read lowest first and edge counts every field, empty ones included, so
            // edge 1, 2 or 3 names the field and the switch maps it to vertices 0-1, 0-2 and 1-2.
            while (links > 0) {
                int neighbour = links & 0x3ff;
                links >>= 10;
                edge++;
                if (neighbour != 0) {
                    neighbour--;
                    // The first neighbour one step closer to the start is taken; ties between
                    // equally short routes go to the lower field.
                    if (triDist[neighbour] == step) {
                        short by;
                        short bx;
                        short ay;
                        switch (edge) {
                            case 1:
                                ax = triX0[current];
                                ay = triY0[current];
                                bx = triX1[current];
                                by = triY1[current];
                                break;
                            case 2:
                                ax = triX0[current];
                                ay = triY0[current];
                                bx = triX2[current];
                                by = triY2[current];
                                break;
                            case 3:
                                ax = triX1[current];
                                ay = triY1[current];
                                bx = triX2[current];
                                by = triY2[current];
                                break;
                            default:
                                by = 0;
                                bx = 0;
                                ay = 0;
                                break;
                        }
                        // Waypoint step - 1 is the midpoint of the shared edge; the final slot
                        // already holds the destination from findPath. Example: a goal at distance
                        // 3 writes index 1 here, its parent index 0.
                        unit.pathX[step - 1] = (short) ((bx + ax) / 2);
                        unit.pathY[step - 1] = (short) ((by + ay) / 2);
                        buildPathPoints(unit, start, neighbour);
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Pulls a unit that left the nav mesh back inside its last triangle: a purely vertical or
     * horizontal move is walked back toward the old position one pixel at a time while trying one
     * pixel to either side, and any diagonal move is simply undone.
     */
    private void slideAlongEdge(Sprite unit, short oldX, short oldY, int triangle) {
        if (triangle >= 0) {
            int[] xs = new int[3];
            int[] ys = new int[3];
            xs[0] = triX0[triangle];
            xs[1] = triX1[triangle];
            xs[2] = triX2[triangle];
            ys[0] = triY0[triangle];
            ys[1] = triY1[triangle];
            ys[2] = triY2[triangle];
            int x = unit.posX;
            int y = unit.posY;
            // Vertical move. Example: from (50,40) to (50,44) it tests (51,43) and (49,43), then
            // row 42, and at row 41, one pixel from the old row, it tries offsets 1 to 3 on each
            // side before restoring y 40.
            if (x == oldX) {
                do {
                    if (Math.abs(y - oldY) == 1) {
                        for (int d = 1; d <= 3; d++) {
                            if (insidePolygon(x + d, y, xs, ys)) {
                                unit.posX = (short) (x + d);
                                unit.posY = (short) y;
                                return;
                            }
                            if (insidePolygon(x - d, y, xs, ys)) {
                                unit.posX = (short) (x - d);
                                unit.posY = (short) y;
                                return;
                            }
                        }
                        // No sideways spot found near the old row: only y is restored, since x
                        // never changed.
                        unit.posY = oldY;
                        return;
                    }
                    if (y < oldY) {
                        y++;
                        y = (short) y;
                    }
                    if (y > oldY) {
                        y = (short) (y - 1);
                    }
                    if (insidePolygon(x + 1, y, xs, ys)) {
                        unit.posX = (short) (x + 1);
                        unit.posY = (short) y;
                        return;
                    }
                } while (!insidePolygon(x - 1, y, xs, ys));
                unit.posX = (short) (x - 1);
                unit.posY = (short) y;
                return;
            }
            // Horizontal move, the same search with the axes swapped.
            if (y == oldY) {
                do {
                    if (Math.abs(x - oldX) == 1) {
                        for (int d = 1; d <= 3; d++) {
                            if (insidePolygon(x, y + d, xs, ys)) {
                                unit.posX = (short) x;
                                unit.posY = (short) (y + d);
                                return;
                            }
                            if (insidePolygon(x, y - d, xs, ys)) {
                                unit.posX = (short) x;
                                unit.posY = (short) (y - d);
                                return;
                            }
                        }
                        unit.posX = oldX;
                        return;
                    }
                    if (x < oldX) {
                        x++;
                        x = (short) x;
                    }
                    if (x > oldX) {
                        x = (short) (x - 1);
                    }
                    if (insidePolygon(x, y + 1, xs, ys)) {
                        unit.posX = (short) x;
                        unit.posY = (short) (y + 1);
                        return;
                    }
                } while (!insidePolygon(x, y - 1, xs, ys));
                unit.posX = (short) x;
                unit.posY = (short) (y - 1);
                return;
            }
            // Diagonal moves and unchanged positions return to the old point.
            unit.posX = oldX;
            unit.posY = oldY;
        }
    }

    /**
     * Draws a route line between two world-map points in screen space; both indexes must be valid
     * and to above 0, so negative links (stored index + 1 minus one) are skipped.
     */
    private void drawRoute(Renderer g, int from, int to) {
        if (from >= 0 && to > 0 && from < pointX.length && to < pointX.length) {
            g.setColor(16768843);
            int x1 = pointX[from] + tileMapAlt.cameraX;
            int y1 = pointY[from] + tileMapAlt.cameraY;
            int x2 = pointX[to] + tileMapAlt.cameraX;
            int y2 = pointY[to] + tileMapAlt.cameraY;
            // from < to draws each pair once even when both ends link to each other; the second
            // line, one pixel lower-right, thickens it.
            if (to != 0 && from < to) {
                g.drawLine(x1, y1, x2, y2);
                x1++;
                y1++;
                x2++;
                y2++;
                g.drawLine(x1, y1, x2, y2);
            }
        }
    }

    /**
     * Draws a 3x3 plus at x, y scaled by scale percent. Example: scale 8 puts x = 500 at 40.
     */
    private void drawMapDot(Renderer g, int x, int y, int scale, int color) {
        g.setColor(color);
        int dotX = x * scale / 100;
        int dotY = y * scale / 100;
        g.drawLine(dotX - 1, dotY, dotX + 1, dotY);
        g.drawLine(dotX, dotY - 1, dotX, dotY + 1);
    }

    /**
     * Draws an edge only when it has no neighbour (link 0), so the minimap shows the outline of
     * the walkable mesh rather than every triangle.
     */
    private void drawMapEdge(Renderer g, int scale, int link, int x1, int y1, int x2, int y2) {
        if (link <= 0) {
            g.drawLine(x1 * scale / 100, y1 * scale / 100, x2 * scale / 100, y2 * scale / 100);
        }
    }

    /**
     * Even-odd test over the closed polygon xs/ys with edgeCrossing; a point on any edge counts as
     * inside at once. Example: (2,2) against (0,0), (10,0), (0,10) crosses only the slanted edge,
     * an odd count, so it is inside.
     */
    static boolean insidePolygon(int px, int py, int[] xs, int[] ys) {
        int i = 1;
        int crossings = 0;
        boolean inside;
        while (i < xs.length) {
            int hit = edgeCrossing(px, py, xs[i - 1], ys[i - 1], xs[i], ys[i]);
            if (hit == -1) {
                inside = true;
                return inside;
            }
            i++;
            crossings = hit + crossings;
        }
        // The closing edge from the last vertex back to the first.
        int hit = edgeCrossing(px, py, xs[xs.length - 1], ys[xs.length - 1], xs[0], ys[0]);
        inside = hit == -1 ? true : (hit + crossings & 1) == 1;
        return inside;
    }

    /**
     * Adds a message of kind 8 to the shop panel's chat, sent in the player's name with the
     * player's id and first stat.
     */
    private void postSystemMessage(String text) {
        manager.shopPanel.addMessage((byte) 8, playerPet.timer, playerPet.timer, playerPet.stats[0],
                playerPet.name + ": " + text);
    }

    /**
     * Expands one triangle of the breadth-first search: every neighbour not yet reached gets
     * distance + 1 and joins reachQueue; returns true as soon as the goal is labelled, leaving the
     * rest of the neighbours unvisited because the search ends there.
     */
    private boolean expandFrom(int triangle, int goal, short distance) {
        short next = (short) (distance + 1);
        int links = triSlotMask[triangle];
        boolean found;
        while (links > 0) {
            int neighbour = links & 0x3ff;
            links >>= 10;
            if (neighbour == 0) {
                continue;
            }
            neighbour--;
            // Neighbours already reached at this distance or closer are skipped, which also keeps
            // the parent out of the queue.
            if (triDist[neighbour] <= next) {
                continue;
            }
            reachQueue[reachCount] = (short) neighbour;
            reachCount++;
            triDist[neighbour] = next;
            if (neighbour == goal) {
                found = true;
                return found;
            }
        }
        found = false;
        return found;
    }

    /**
     * Returns 1, 2 or 3 when (x, y) is vertex 0, 1 or 2 of the triangle, 0 when it is none; the
     * 1-based value lets 0 mean no match and lets the product of two numbers index emptyBytes.
     */
    private int vertexIndex(int triangle, int x, int y) {
        return triX0[triangle] == x && triY0[triangle] == y ? 1
                : triX1[triangle] == x && triY1[triangle] == y ? 2 : triX2[triangle] == x && triY2[triangle] == y ? 3 : 0;
    }

    public static PacketBuffer requestBoard() {
        return new PacketBuffer(16859);
    }

    public static PacketBuffer optionRequest(int value) {
        PacketBuffer packet = new PacketBuffer(16699);
        packet.writeByte(value);
        return packet;
    }

    public static PacketBuffer itemListRequest() {
        return new PacketBuffer(16863);
    }

    /**
     * On map 315 only, scatters twice the team size of marker actors within 50 px of one side's
     * base point. Example: side 0 with sizeB 3 places 6 actors around (107, 371).
     */
    private void spawnSparks(int side) {
        if (playerPet.mapId == 315) {
            int count = side == 0 ? sizeB : sizeA;
            int baseX = side == 0 ? 107 : 570;
            int baseY = side == 0 ? 371 : 253;
            for (int i = 0; i < count * 2; i++) {
                short slot = freeSlot();
                MapActor actor = new MapActor(this, slot, 5, (byte) 6);
                actor.setPosition(GameView.randomRange(-50, 50) + baseX, GameView.randomRange(-50, 50) + baseY, 3);
                units[slot] = actor;
            }
        }
    }

    /**
     * Reads the door rows and passes columns 2-5, two x/y pairs, to decrementShort with the map's
     * origin pixel, the same shift readMapContents applies to object positions; width and height
     * in columns 6 and 7 stay as read.
     */
    private void readDoors(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        String label = "numDoors" + (int) count;
        doorTable.allocate(count);
        if (count != 0) {
            doorTable.read(null, stream);
            for (int i = 0; i < count; i++) {
                doorTable.decrementShort((short) 2, i, tileMap.originPixelX);
                doorTable.decrementShort((short) 3, i, tileMap.originPixelY);
                doorTable.decrementShort((short) 4, i, tileMap.originPixelX);
                doorTable.decrementShort((short) 5, i, tileMap.originPixelY);
            }
        }
    }

    /**
     * Reads the trigger areas and shifts their x and y by the map origin; width and height stay as
     * read.
     */
    private void readAreas(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        String label = "" + (int) count;
        areaTable.allocate(count);
        if (count != 0) {
            areaTable.read(null, stream);
            for (int i = 0; i < count; i++) {
                areaTable.decrementShort((short) 0, i, tileMap.originPixelX);
                areaTable.decrementShort((short) 1, i, tileMap.originPixelY);
            }
        }
    }

    /**
     * Reads the pick spots and shifts their x and y by the map origin.
     */
    private void readPicks(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        picks.allocate(count);
        String label = "numPick" + (int) count;
        if (count != 0) {
            picks.read(null, stream);
            for (int i = 0; i < count; i++) {
                picks.decrementShort((short) 0, i, tileMap.originPixelX);
                picks.decrementShort((short) 1, i, tileMap.originPixelY);
            }
        }
    }

    public static PacketBuffer refreshRequest() {
        return new PacketBuffer(16856);
    }

    /**
     * Reads the mine spots, shifts them by the map origin, then clears pickedMask and marks every
     * mine undug, which spawns one effect actor per mine.
     */
    private void readMines(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        mines.allocate(count);
        String label = "numMine" + (int) count;
        if (count != 0) {
            mines.read(null, stream);
            for (int i = 0; i < count; i++) {
                mines.decrementShort((short) 0, i, tileMap.originPixelX);
                mines.decrementShort((short) 1, i, tileMap.originPixelY);
            }
            pickedMask = 0;
            for (int i = 0; i < mines.rowCount; i++) {
                setMine(mines.getShort((short) 0, i), mines.getShort((short) 1, i), false);
            }
        }
    }

    /**
     * Linear search for the first unit with this id in timer and this state, -1 when there is
     * none.
     */
    public int findUnit(int id, int kind) {
        int i;
        for (i = 0; i < units.length; i++) {
            if (units[i].timer == id && kind == units[i].state) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * Remembers the destination for continuePath before building packet 16849, so a later
     * startRoute knows where the route ends.
     */
    public PacketBuffer travelRequest(int map, int x, int y, boolean confirm) {
        targetMap = (short) map;
        targetX = (short) x;
        targetY = (short) y;
        StringUtil.format("Map [0], X [1], Y [2]", new String[]{"" + map, "" + x, "" + y});
        PacketBuffer packet = new PacketBuffer(16849);
        packet.writeShort(map);
        packet.writeShort(x);
        packet.writeShort(y);
        packet.writeByte(confirm ? 1 : 0);
        return packet;
    }

    /**
     * Removes the object unit at the pick spot and opens the reward screen (guild panel scene 42)
     * with one entry of count 1 for the item.
     */
    public void pickItem(int x, int y, short itemId) {
        String label = "pick item" + (int) itemId;
        int index = findUnitAt(x, y, 3);
        if (index >= 0) {
            units[index].reset();
        }
        manager.guildPanel.rewardCount = 1;
        manager.guildPanel.rewardValues = new int[]{1};
        manager.guildPanel.rewardKinds = new int[1];
        manager.guildPanel.rewardKinds[0] = itemId;
        manager.guildPanel.setPendingScene(42);
    }

    /**
     * Marks a mine dug or undug: dug removes its effect actor, undug spawns one 10 px below the
     * spot. pickedMask follows; example index 3: the OR sets 8, and the undug branch subtracts 8
     * again, so only a dug mine keeps its bit.
     */
    public void setMine(int x, int y, boolean dug) {
        int index = findMine(x, y);
        if (index >= 0) {
            short mineX = mines.getShort((short) 0, index);
            int mineY = mines.getShort((short) 1, index);
            pickedMask |= 1 << index;
            if (dug) {
                removeMineEffect(mineX, mineY + 10);
            } else {
                pickedMask -= 1 << index;
                short slot = freeSlot();
                MapActor actor = new MapActor(this, slot, 1, (byte) 6);
                mineY += 10;
                actor.setPosition(mineX, mineY, mines.getByte((byte) 2, index));
                units[slot] = actor;
            }
        }
    }

    /**
     * Shows or hides the actor of one spawn point, chosen by index or, when index is negative, by
     * exact position; nothing happens while FightScene.busy or when the position matches no spawn.
     */
    public void setSpawn(int index, boolean visible, int x, int y) {
        if (!FightScene.busy) {
            int slot;
            found: {
                if (index < 0) {
                    // The labelled break skips the assignment below, so a match keeps the found
                    // slot and no match leaves the negative index.
                    for (slot = 0; slot < spawnCount; slot++) {
                        if (x == spawnX[slot] && y == spawnY[slot]) {
                            break found;
                        }
                    }
                }
                slot = index;
            }
            if (slot >= 0) {
                if (visible) {
                    short unitSlot = freeSlot();
                    // A visible spawn gets a fresh state-5 actor in a free unit slot and in
                    // actorSlots, so checkTriggers can find it by spawn index.
                    actorSlots[slot] = new MapActor(this, unitSlot, spawnType[slot], (byte) 5);
                    actorSlots[slot].level = (short) spawnFlagB[slot];
                    units[unitSlot] = actorSlots[slot];
                    ((MapActor) units[unitSlot]).setPosition(spawnX[slot], spawnY[slot], spawnFlagA[slot]);
                } else {
                    if (actorSlots[slot] != null) {
                        actorSlots[slot].reset();
                    }
                    actorSlots[slot] = null;
                }
            }
        }
    }

    /**
     * Records the pet's triangle when its new position is on the mesh; otherwise slideAlongEdge
     * pulls it back inside its last triangle, starting from the old position.
     */
    public void resolvePetMove(Pet pet, short oldX, short oldY) {
        int triangle = triangleAt(pet.posX, pet.posY);
        if (triangle < 0) {
            short baseX = pet.posX;
            short baseY = pet.posY;
            short prevY = oldY;
            short prevX = oldX;
            int stepX = 0;
            int stepY = 0;
            int bestDistance = 0;
            int pass = 0;
            while (pass < 1) {
                int distance;
                while (true) {
                    pet.posX = (short) (stepX + baseX);
                    pet.posY = (short) (stepY + baseY);
                    baseX = pet.posX;
                    baseY = pet.posY;
                    slideAlongEdge(pet, prevX, prevY, pet.triangle);
                    stepX = pet.posX - prevX;
                    stepY = pet.posY - prevY;
                    prevX = pet.posX;
                    prevY = pet.posY;
                    distance = (oldX - pet.posX) * (oldX - pet.posX) + (oldY - pet.posY) * (oldY - pet.posY);
                    if (bestDistance <= bestDistance || 64 <= distance) {
                        break;
                    }
                    bestDistance = distance;
                }
                pass++;
                bestDistance = distance;
            }
        } else {
            pet.triangle = (short) triangle;
        }
    }

    @Override
    public void paint(Renderer g) {
        // The map polls the server every 2 idle seconds (the login screen turns polling off).
        this.manager.connector.idleTimeout = 2;
        // Scene 1 walks the map, 2 loads it, 3 shows the world-map overview and 6 waits for a
        // transfer answer; the key codes handled below arrive in GameView.pressedKey.
        this.manager.softKeys.selected = this.manager.softKeys.defaultKey(true);
        switch (sceneId) {
            case 1:
                // While the guild panel is on top the map neither takes input nor updates or
                // draws.
                if (!this.manager.guildPanel.isCurrent()) {
                    GameView.mode = 4;
                    handleInput();
                    switch (GameView.pressedKey) {
                        // Dialog answer codes: 196643 and 262179 send the same team answer with
                        // final argument 1 and 0, and other pairs below follow that pattern.
                        case 196643:
                            this.manager.sendPacketWithArg(this.manager.worldPanel.buildTeamAnswer(1, this.manager.worldPanel.inviteTarget, 1), 32, -1);
                            break;
                        case 196684:
                            this.manager.worldPanel.loggedIn = false;
                            this.manager.sendPacketWithArg(GameSync.buildGuildAnswer(this.manager.worldPanel.inviteFrom, true), 77, -1);
                            break;
                        case 196748:
                        case 197082:
                        case 197151:
                            // These three confirm the door prompt: pendingCost holds the door id
                            // from checkTriggers and becomes the target of a type 0 transfer.
                            requestTransfer(0, pendingCost);
                            break;
                        case 196881:
                            this.manager.sendPacketWithArg(this.manager.worldPanel.buildStateRequest((byte) 1), 274, -1);
                            break;
                        case 196908:
                            this.manager.sendPacketWithArg(GameSync.buildCommandRequest(lastCommand, (byte) 3), 301, -1);
                            break;
                        case 196918:
                            this.manager.guildPanel.setPendingScene(75);
                            break;
                        case 196921:
                            this.manager.sendPacketToPanelAt(GameSync.buildListRequest((byte) 0), 312, this, 0, 0);
                            break;
                        case 197002:
                            this.manager.sendPacketWithArg(GameSync.buildApprenticeAnswer(this.manager.worldPanel.tradePartner, true), 395, -1);
                            break;
                        case 197012:
                            this.manager.sendPacketWithArg(requestBoard(), 405, 0);
                            break;
                        case 197027:
                            this.manager.sendPacketWithArg(this.manager.worldPanel.buildTeamAnswer(0, this.manager.worldPanel.inviteSource, 1), 32, -1);
                            break;
                        case 197050:
                            this.manager.guildPanel.setPendingScene(97);
                            break;
                        case 197122:
                            this.manager.guildPanel.setPendingScene(107);
                            break;
                        case 197144:
                            this.manager.sendPacketWithArg(GameSync.buildMenuRequest(), 537, -1);
                            break;
                        case 262179:
                            this.manager.queuePacket(this.manager.worldPanel.buildTeamAnswer(1, this.manager.worldPanel.inviteTarget, 0), true);
                            break;
                        case 262220:
                            this.manager.queuePacket(GameSync.buildGuildAnswer(this.manager.worldPanel.inviteFrom, false), true);
                            this.manager.worldPanel.loggedIn = false;
                            break;
                        case 262417:
                            this.manager.sendPacketWithArg(this.manager.worldPanel.buildStateRequest((byte) 4), 279, 0);
                            break;
                        case 262444:
                            this.manager.queuePacket(GameSync.buildCommandRequest(lastCommand, (byte) 13), true);
                            break;
                        case 262457:
                            this.manager.guildPanel.setPendingScene(4);
                            break;
                        case 262538:
                            this.manager.sendPacketWithArg(GameSync.buildApprenticeAnswer(this.manager.worldPanel.tradePartner, false), 395, -1);
                            break;
                        case 262563:
                            this.manager.queuePacket(this.manager.worldPanel.buildTeamAnswer(0, this.manager.worldPanel.inviteSource, 0), true);
                            break;
                        case 327697:
                            script.markQuestReturned();
                            break;
                        // For this and the following codes, pendingCommand 0 takes the action and
                        // other values mostly dismiss the message.
                        case 327712:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    this.manager.messagePanel.show(33, null, 1, 0);
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 327714:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 327716:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    // Maps the guild panel's button code to the panel scene to
                                    // open; some codes first clear pendingIndex2 or build the
                                    // equipment list the friend panel shows.
                                    switch (this.manager.guildPanel.buttonCode) {
                                        case 0:
                                            this.manager.guildPanel.setPendingScene(36);
                                            break;
                                        case 1:
                                            this.manager.guildPanel.pendingIndex2 = 0;
                                            this.manager.guildPanel.setPendingScene(38);
                                            break;
                                        case 2:
                                        case 3:
                                        case 19:
                                            this.manager.guildPanel.setPendingScene(35);
                                            break;
                                        case 9:
                                            this.manager.guildPanel.setPendingScene(51);
                                            break;
                                        case 11:
                                            this.manager.guildPanel.setPendingScene(64);
                                            break;
                                        case 12:
                                            this.manager.guildPanel.setPendingScene(72);
                                            break;
                                        case 14:
                                            this.manager.guildPanel.setPendingScene(73);
                                            break;
                                        case 15:
                                            this.manager.guildPanel.pendingIndex2 = 0;
                                            this.manager.guildPanel.setPendingScene(80);
                                            break;
                                        case 16:
                                            this.manager.guildPanel.pendingIndex2 = 0;
                                            this.manager.guildPanel.setPendingScene(79);
                                            break;
                                        case 17:
                                            this.manager.guildPanel.pendingIndex2 = 0;
                                            this.manager.guildPanel.setPendingScene(81);
                                            break;
                                        case 20:
                                            this.manager.guildPanel.setPendingScene(95);
                                            break;
                                        case 21:
                                            this.manager.guildPanel.setPendingScene(96);
                                            break;
                                        case 27:
                                        case 28:
                                        case 29:
                                        case 30:
                                        case 31:
                                            this.manager.friendPanel.slotItems = this.manager.guildPanel.buildEquipList(false, 0);
                                            this.manager.guildPanel.setPendingScene(110);
                                            break;
                                        case 32:
                                            this.manager.messagePanel.show(536, null, 1, 1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 327757:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    playerPet.title = this.manager.worldPanel.serverName;
                                    this.manager.messagePanel.show(79, this.manager.worldPanel.serverName, 1, 0);
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 327780:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    this.manager.guildPanel.setPendingScene(37);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 327954:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    if (this.manager.worldPanel.stateB == 1) {
                                        this.manager.guildPanel.setPendingScene(53);
                                    }
                                    if (this.manager.worldPanel.stateB == 4) {}
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 327966:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    this.manager.guildPanel.setPendingScene(55);
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 327981:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 328005:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    this.manager.guildPanel.setPendingScene(39);
                                    break;
                                default:
                                    this.manager.messagePanel.show(20, null, 1, 0);
                                    break;
                            }
                            break;
                        case 328012:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    // Restores timeA and timeB from shortsEleven, then locks
                                    // interaction and clears selectedPoint so no area script
                                    // starts from this answer.
                                    this.manager.worldPanel.timeA = this.manager.worldPanel.shortsEleven[0];
                                    this.manager.worldPanel.timeB = this.manager.worldPanel.shortsEleven[1];
                                    lockInteraction();
                                    selectedPoint = -1;
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 328075:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    this.manager.messagePanel.show(397, requestArg, 1, 0);
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        case 328217:
                            switch (this.manager.pendingCommand) {
                                case 0:
                                    this.manager.messagePanel.show(538, null, 1, 0);
                                    break;
                                default:
                                    this.manager.messagePanel.dismiss();
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Units and the path step update before drawing, so the frame shows this
                    // frame's positions.
                    update();
                    if (isVisible()) {
                        drawWorld(g);
                    }
                }
                break;
            case 2:
                this.manager.softKeys.selected = -1;
                GameView.mode = 0;
                // Runs once per load: state 1 marks it started, and each early break waits for the
                // requested data to arrive and reset state to 0.
                if (state == 0) {
                    state = 1;
                    // No parsed map block yet, so map data is requested first.
                    if (!cannonActive) {
                        this.manager.sendPacketWithArg(mapDataRequest(), 6, -2);
                        break;
                    }
                    // The tile set is rebuilt when missing or belonging to another map; it is read
                    // from saveStore under the map's file id with bit 28 set and its version, and
                    // fetched with packet 16855 when not stored.
                    if (tileMap.tileSet == null || tileMap.flags != tileMap.tileSet.id) {
                        if (!GameMain.saveStore.hasEntry(tileMap.flags | 0x10000000, tileMap.version)) {
                            GameMain game = this.manager;
                            int mapFileId = tileMap.flags;
                            PacketBuffer packet = new PacketBuffer(16855);
                            packet.done = false;
                            packet.flags = 60;
                            packet.writeInt(mapFileId);
                            packet.writeByte(9);
                            game.sendPacketWithArg(packet, 22, -2);
                            break;
                        }
                        tileMap.tileSet = new TileSet(GameMain.saveStore.openStream(tileMap.flags | 0x10000000, tileMap.version),
                                tileMap.flags);
                    }
                    tileMap.computeTileIds();
                    // Starts the view so the player is near the screen centre, in 16-px tiles.
                    // Example: posX 400 gives (400 - 160) >> 4 = 15.
                    tileMap.setView(playerPet.posX - 160 >> 4, playerPet.posY - 240 >> 4);
                    // Object units (state 3) get their bounds from the tile set of the map they
                    // are drawn on: tileMapAlt in scenes 3 and 4, tileMap otherwise.
                    for (int i = 0; i < 1024; i++) {
                        switch (units[i].state) {
                            case 3:
                                if (sceneId != 3 && sceneId != 4) {
                                    tileMap.tileSet.computeActorBounds((BeamEffect) units[i]);
                                    break;
                                }
                                tileMapAlt.tileSet.computeActorBounds((BeamEffect) units[i]);
                                break;
                            default:
                                break;
                        }
                    }
                    setPendingScene(1);
                    // Scene 1 is set before enterRequest is queued and any pending route resumes,
                    // so walkTo inside continuePath sees the map as current.
                    this.manager.queuePacket(enterRequest(), true);
                    if (pathBlockedTarget >= 0) {
                        continuePath();
                    }
                    rowCount = GameView.randomRange(0, 3);
                    GameView.playMusic(GameMain.mapMusic[rowCount]);
                    break;
                }
                switch (GameView.pressedKey) {
                    case 196621:
                        requestTransfer(9, 0);
                        break;
                    case 196623:
                        state = 0;
                        break;
                    case 262157:
                    case 262159:
                        this.manager.guildPanel.setPendingScene(4);
                        break;
                    case 327686:
                    case 327702:
                        if (this.manager.pendingCommand == 0) {
                            // State 10000 and above means the map block was parsed, so this answer
                            // restarts the load by setting state 0.
                            if (state >= 10000) {
                                state = 0;
                                break;
                            }
                            this.manager.messagePanel.show(15, null, 1, 1);
                            break;
                        }
                        if (this.manager.pendingCommand >= 16) {
                            this.manager.messagePanel.show(13, null, 1, 1);
                            break;
                        }
                        this.manager.messagePanel.show(15, null, 1, 1);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                {
                    if (this.manager.guildPanel.isCurrent()) {
                        tileMap.setView(tileMap.scrollTileX, tileMap.scrollTileY);
                        break;
                    }
                    clearButtons();
                    GameView.clearScreen(0);
                    tileMapAlt.draw(g);
                    // Each point draws its four links and gets a 32x32 touch button with id 14848
                    // + i centred on it.
                    for (int i = 0; i < pointX.length; i++) {
                        drawRoute(g, i, pointFlagsB[i] - 1);
                        drawRoute(g, i, pointDirs1[i] - 1);
                        drawRoute(g, i, pointDirs2[i] - 1);
                        drawRoute(g, i, pointDirs3[i] - 1);
                        addButton(i + 14848, pointX[i] + tileMapAlt.cameraX - 16, pointY[i] + tileMapAlt.cameraY - 16, 32, 32);
                    }
                    tileMapAlt.drawActors(g, objects, 268435455);
                    g.setColor(0);
                    g.fillRect(0, 452, 320, 28);
                    // The cursor bobs 2 px for 3 of every 8 frames.
                    int bob = GameView.frameCount % 8 < 3 ? 2 : 0;
                    g.drawSprite(this.manager.fontLarge.getEntry(2), pointX[bossCount] + tileMapAlt.cameraX - 10,
                            pointY[bossCount] + tileMapAlt.cameraY - bob - 23, 20);
                    GameMain.drawOutlinedText(g, labelTable.get(bossCount * 2), 160, 0, 16776960, 0, 17);
                    g.drawSprite(this.manager.fontLarge.getEntry(111), 320, 10, 24);
                    GameMain.drawOutlinedText(g, labelTable.get(bossCount * 2 + 1), 160, 24, 16776960, 0, 17);
                    GameMain.drawOutlinedText(g, "" + (int) pointFlagsA[bossCount] + "", 160, 48, 16776960, 0, 17);
                    GameMain.drawLeftSoftKey("", 16751929, 0);
                    GameMain.drawRightSoftKey("", 16751929, 0);
                    // Scrolls tileMapAlt toward the selected point.
                    tileMapAlt.updateScroll(pointX[bossCount], pointY[bossCount], 16);
                    switch (GameView.pressedKey) {
                        case 4:
                            closeWorldMap();
                            break;
                        case 5:
                        case 12:
                        case 23:
                            // Travel is offered (message 375) only when playerPet.points reaches
                            // the point's cost; otherwise message 336.
                            if (playerPet.points < pointFlagsA[bossCount]) {
                                this.manager.messagePanel.show(336, null, 1, 0);
                                break;
                            }
                            this.manager.messagePanel.show(375, null, 1, 1);
                            break;
                        case 9:
                        case 19:
                            {
                                byte link = pointFlagsB[bossCount];
                                if (link != 0) {
                                    // Links hold index + 1; the sign is ignored when moving, and 0
                                    // leaves the selection.
                                    bossCount = Math.abs(link) - 1;
                                }
                                break;
                            }
                        case 11:
                        case 21:
                            {
                                byte link = pointDirs1[bossCount];
                                if (link != 0) {
                                    bossCount = Math.abs(link) - 1;
                                }
                                break;
                            }
                        case 13:
                        case 22:
                            {
                                byte link = pointDirs2[bossCount];
                                if (link != 0) {
                                    bossCount = Math.abs(link) - 1;
                                }
                                break;
                            }
                        case 15:
                        case 20:
                            {
                                byte link = pointDirs3[bossCount];
                                if (link != 0) {
                                    bossCount = Math.abs(link) - 1;
                                }
                                break;
                            }
                        case 196983:
                            // Confirmed world-map travel is a type 3 transfer with the selected
                            // point as target.
                            requestTransfer(3, bossCount);
                            break;
                        default:
                            // Touch buttons: the high byte matches the button base and the low
                            // byte is the point index, so only 256 points can be told apart.
                            // Tapping the selected point behaves like the confirm keys, another
                            // point only selects it.
                            if ((GameView.pressedKey & 0xff00) == 14848) {
                                int picked = GameView.pressedKey & 0xff;
                                if (picked == bossCount) {
                                    if (playerPet.points < pointFlagsA[bossCount]) {
                                        this.manager.messagePanel.show(336, null, 1, 0);
                                    } else {
                                        this.manager.messagePanel.show(375, null, 1, 1);
                                    }
                                } else {
                                    bossCount = picked;
                                }
                            }
                            break;
                    }
                    break;
                }
            case 6:
                this.manager.softKeys.selected = -1;
                // The transfer wait hides the guild and friend panels while it runs.
                if (this.manager.guildPanel.isVisible()) {
                    this.manager.guildPanel.requestHide();
                }
                if (this.manager.friendPanel.isVisible()) {
                    this.manager.friendPanel.requestHide();
                }
                switch (GameView.pressedKey) {
                    case 196615:
                    case 196626:
                        // Resends the last transfer with the stored type and target.
                        this.manager.sendPacketWithArg(transferRequest(logPage, pendingArg), 3, -2);
                        break;
                    case 196757:
                    case 196759:
                    case 196984:
                    case 262151:
                        // Backing out returns to the map when scene 1 came before, otherwise
                        // restores the main map view first.
                        if (previousId != 1) {
                            closeWorldMap();
                            break;
                        }
                        setPendingScene(1);
                        break;
                    case 262162:
                        this.manager.connector.closeConnection();
                        break;
                    case 327683:
                        // pendingCommand 0 means success and moves on to loading; below 16 shows a
                        // failure message chosen by transfer type; 16 and above gives up, setting
                        // state -1 and restoring the previous scene directly.
                        if (this.manager.pendingCommand == 0) {
                            setPendingScene(2);
                            break;
                        }
                        if (this.manager.pendingCommand < 16) {
                            this.manager.messagePanel.show(logPage == 1 ? 18 : 7, null, 1, 1);
                            break;
                        }
                        state = -1;
                        sceneId = previousId;
                        this.manager.messagePanel.dismiss();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws quest markers from questIcons, on the map at camera position when scale is 0 or on the
     * minimap at scale percent otherwise. Column 4 filters: rows above 2 are skipped in the first
     * pass, 2 hides the state-0 marker and 1 hides states 1 and 2.
     */
    void drawQuestIcons(Renderer g, int scale) {
        if (questIcons.rowCount != 0) {
            // Four animation frames of two ticks each, used both for the sprite index and the
            // bounce lift.
            int animFrame = GameView.frameCount % 8 >> 1;
            for (int i = 0; i < questIcons.rowCount; i++) {
                short iconX = questIcons.getShort((short) 2, i);
                short iconY = questIcons.getShort((short) 3, i);
                byte filter = questIcons.getByte((byte) 4, i);
                if (filter <= 2) {
                    byte questId = questIcons.getByte((byte) 1, i);
                    short ownerMap = questIcons.getShort((short) 0, i);
                    byte questState;
                    // Quests of the current map come from questList, others from the active quests
                    // matched by map and quest id; icons whose quest is unknown are skipped.
                    if (ownerMap == playerPet.mapId) {
                        int questIndex = script.findQuestIndex(questId);
                        if (questIndex < 0 || questIndex >= script.questCount) {
                            continue;
                        }
                        questState = script.questList[questIndex].mode;
                    } else {
                        int taskIndex = script.findSlot(ownerMap, questId);
                        if (taskIndex < 0) {
                            continue;
                        }
                        questState = script.activeQuests[taskIndex].mode;
                    }
                    if (questState == 0 && filter != 2) {
                        if (scale == 0) {
                            int lift = 0;
                            switch (animFrame) {
                                case 0:
                                    lift = 5;
                                    break;
                                case 1:
                                    lift = 0;
                                    break;
                                case 2:
                                    lift = 2;
                                    break;
                                case 3:
                                    lift = 3;
                                    break;
                                default:
                                    break;
                            }
                            g.drawSprite(mainArchive.getEntry(animFrame + 55), tileMap.cameraX + iconX + 8,
                                    lift + (tileMap.cameraY + iconY + 6), 33);
                        } else {
                            g.drawSprite(mainArchive.getEntry(61), iconX * scale / 100, iconY * scale / 100, 20);
                        }
                    }
                    if (questState == 1 && filter != 1) {
                        if (scale == 0) {
                            g.drawSprite(mainArchive.getEntry(59), tileMap.cameraX + iconX + 8, tileMap.cameraY + iconY + 6 + 8, 33);
                        } else {
                            g.drawSprite(mainArchive.getEntry(62), iconX * scale / 100, iconY * scale / 100, 20);
                        }
                    }
                    if (questState == 2 && filter != 1) {
                        if (scale == 0) {
                            int lift = 0;
                            switch (animFrame) {
                                case 0:
                                    lift = 7;
                                    break;
                                case 1:
                                    lift = 2;
                                    break;
                                case 2:
                                    lift = 3;
                                    break;
                                case 3:
                                    lift = 5;
                                    break;
                                default:
                                    break;
                            }
                            g.drawSprite(mainArchive.getEntry(animFrame + 51), iconX + tileMap.cameraX + 8,
                                    iconY + tileMap.cameraY + 6 + lift, 33);
                        } else {
                            g.drawSprite(mainArchive.getEntry(60), iconX * scale / 100, iconY * scale / 100, 20);
                        }
                    }
                }
            }
            // Second pass draws state-2 markers again for every row whose column 4 is not 1,
            // including rows above 2 the first pass skipped, so these markers end on top of the
            // others.
            for (int i = 0; i < questIcons.rowCount; i++) {
                short iconX = questIcons.getShort((short) 2, i);
                short iconY = questIcons.getShort((short) 3, i);
                byte questId = questIcons.getByte((byte) 1, i);
                short ownerMap = questIcons.getShort((short) 0, i);
                byte questState;
                if (ownerMap == playerPet.mapId) {
                    int questIndex = script.findQuestIndex(questId);
                    if (questIndex < 0 || questIndex >= script.questCount) {
                        continue;
                    }
                    questState = script.questList[questIndex].mode;
                } else {
                    int taskIndex = script.findSlot(ownerMap, questId);
                    if (taskIndex < 0) {
                        continue;
                    }
                    questState = script.activeQuests[taskIndex].mode;
                }
                if (questState == 2 && questIcons.getByte((byte) 4, i) != 1) {
                    if (scale == 0) {
                        int lift = 0;
                        switch (animFrame) {
                            case 0:
                                lift = 7;
                                break;
                            case 1:
                                lift = 2;
                                break;
                            case 2:
                                lift = 3;
                                break;
                            case 3:
                                lift = 5;
                                break;
                            default:
                                break;
                        }
                        g.drawSprite(mainArchive.getEntry(animFrame + 51), iconX + tileMap.cameraX + 8,
                                iconY + tileMap.cameraY + 6 + lift, 33);
                    } else {
                        g.drawSprite(mainArchive.getEntry(60), iconX * scale / 100, iconY * scale / 100, 20);
                    }
                }
            }
        }
    }

    /**
     * A negative icon means no party icon; others map to spriteArchive entry icon + 80.
     */
    public void drawPartyIcon(Renderer g, int icon, int x, int y) {
        if (icon >= 0) {
            g.drawSprite(spriteArchive.getEntry(icon + 80), x, y, 3);
        }
    }

    /**
     * Draws a unit's image anchored at its iconDx/iconDy offset for the given transform and
     * records the unit's extents around x, y, which drawPickMarkers and checkTriggers use as its
     * box; while the image is not yet in the cache a placeholder is drawn, except for state-4
     * units.
     */
    public void drawUnitImage(Renderer g, Sprite unit, int imageId, int x, int y, int transform, boolean showLabel) {
        Bitmapper picture = manager.buffSlotC.getOrLoad(imageId, IndexedCache.defaultValue);
        if (picture == IndexedCache.defaultValue) {
            if (unit.state != 4) {
                g.drawSprite(manager.fontLarge.getEntry(10), x, y, 33);
            }
        } else {
            byte anchorX = iconDx[imageId];
            byte anchorY = iconDy[imageId];
            int width = picture.getWidth();
            int height = picture.getHeight();
            int dx;
            int dy;
            // Offset of the image's top-left corner from x, y so the anchor lands on x, y.
            // Example: transform 0 with anchor (10, 20) draws at (x - 10, y - 20).
            switch (transform) {
                case 0:
                    dx = -anchorX;
                    dy = -anchorY;
                    break;
                case 1:
                    dx = -anchorX;
                    dy = anchorY - height;
                    break;
                case 2:
                    dx = anchorX - width;
                    dy = -anchorY;
                    break;
                case 3:
                    dx = anchorX - width;
                    dy = anchorY - height;
                    break;
                case 4:
                    dx = -anchorY;
                    dy = -dx;
                    break;
                case 5:
                    dx = anchorY - height;
                    dy = -dx;
                    break;
                case 6:
                    dx = -anchorY;
                    dy = dx - width;
                    break;
                case 7:
                    dx = anchorY - height;
                    dy = dx - width;
                    break;
                default:
                    dx = anchorX;
                    dy = anchorY;
                    break;
            }
            g.drawSpriteClipped(picture, 0, 0, width, height, transform, x + dx, y + dy, 20);
            // Extents are measured from x, y; transforms 4 and above swap width and height for the
            // right and bottom extents. Example: a 40x30 image with anchor (10, 20) under
            // transform 0 gives left 10, top 20, right 30, bottom 10.
            unit.leftExtent = (short) -dx;
            unit.topExtent = (short) -dy;
            if (transform < 4) {
                unit.rightExtent = (short) (width - unit.leftExtent);
                unit.bottomExtent = (short) (height - unit.topExtent);
            } else {
                unit.rightExtent = (short) (height - unit.leftExtent);
                unit.bottomExtent = (short) (width - unit.topExtent);
            }
            if (showLabel) {
                // The label is token unit.index of mapLabel, drawn above the image's top edge.
                GameMain.drawOutlinedText(g, StringUtil.token(mapLabel, '|', unit.index), x, y + dy, 3726079, 0, 33);
            }
        }
    }

    /**
     * Starts a server-computed route: pathData lists the doors to pass, and the first step is
     * taken at once.
     */
    public void startRoute(PacketRecord reader) throws IOException {
        pathBlocked = false;
        pathBlockedTarget = 0;
        pathData = reader.readInts();
        continuePath();
        // Treats the area the player stands in as already entered, so checkTriggers does not fire
        // it right after the route starts.
        lastSelectedPoint = selectedPoint;
    }

    /**
     * Appends two lists of notice lines to the log; lines past the eighth are read but dropped,
     * and the box is shown for 32 frames when either list had lines.
     */
    public void readNotices(PacketRecord reader, DataInputStream stream) throws IOException {
        int firstCount = stream.readUnsignedByte();
        for (int i = 0; i < firstCount; i++) {
            String line = reader.readString();
            if (logLength < logLengths.length) {
                logBuffer.append(line);
                logLengths[logLength] = (byte) line.length();
                logLength++;
            }
        }
        int secondCount = stream.readUnsignedByte();
        for (int i = 0; i < secondCount; i++) {
            String line = reader.readString();
            if (logLength < logLengths.length) {
                logBuffer.append(line);
                logLengths[logLength] = (byte) line.length();
                logLength++;
            }
        }
        if (firstCount + secondCount > 0) {
            logTicks = 32;
        }
    }

    /**
     * Event 1 asks to leave the map; event 2 removes every other pet, slot 0 excluded.
     */
    public void readMapEvent(DataInputStream stream) throws IOException {
        switch (stream.readByte()) {
            case 1:
                exitRequested = true;
                break;
            case 2:
                for (int i = 1; i < 1024; i++) {
                    if (units[i].state == 1) {
                        units[i].reset();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows text in the banner for 200 frames from now; drawWorld clears the weather when it ends.
     */
    public void showBanner(String text) {
        logText = text;
        logActive = true;
        logFrame = 0;
    }

    /**
     * Records the actor's triangle when the new position is on the mesh; otherwise slides it back
     * inside its last triangle.
     */
    public void resolveActorMove(MapActor actor, short oldX, short oldY) {
        int triangle = triangleAt(actor.posX, actor.posY);
        if (triangle < 0) {
            slideAlongEdge(actor, oldX, oldY, actor.triangle);
        } else {
            actor.triangle = (short) triangle;
        }
    }

    /**
     * One step of unit.getMoveSpeed() px from (fromX, fromY) toward (toX, toY), or the whole rest when it
     * is closer, kept on the nav mesh like resolveActorMove.
     */
    public void moveTowards(Sprite unit, int fromX, int fromY, int toX, int toY) {
        short oldX = unit.posX;
        short oldY = unit.posY;
        int distance = (int) GameView.isqrt((long) ((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY)));
        int speed = unit.getMoveSpeed();
        // The step vector has length speed << 10 in onMove's units. Example: a 3000, 4000 offset
        // (distance 5000) with speed 2 gives a step of 1228, 1638.
        if (distance > speed << 10) {
            unit.onMove((toX - fromX) * (speed << 10) / distance, (toY - fromY) * (speed << 10) / distance);
        } else {
            unit.onMove(toX - fromX, toY - fromY);
        }
        int triangle = triangleAt(unit.posX, unit.posY);
        if (triangle < 0) {
            slideAlongEdge(unit, oldX, oldY, unit.triangle);
        } else {
            unit.triangle = (short) triangle;
        }
    }

    /**
     * Leaving is a type 1 transfer with target -1; any pending route is dropped and the chat
     * buffers are reset when asked.
     */
    public void leaveMap(boolean clearChat) {
        requestTransfer(1, -1);
        playerPet.setDirection(1);
        pathBlockedTarget = -1;
        if (clearChat) {
            manager.shopPanel.initBuffers();
        }
    }

    /**
     * Moves the unit one step toward its current waypoint; within one step of it, the unit either
     * snaps to the final point and returns false, or advances to the next waypoint and steps
     * toward that in the same call.
     */
    public boolean stepAlongPath(Sprite unit) {
        short nextX = unit.pathX[unit.pathIndex];
        short nextY = unit.pathY[unit.pathIndex];
        int distance = (int) GameView.isqrt((long) ((unit.posX - nextX) * (unit.posX - nextX) + (unit.posY - nextY) * (unit.posY - nextY)));
        int speed = unit.getMoveSpeed();
        boolean moving;
        if (distance > speed << 10) {
            unit.onMove((nextX - unit.posX) * (speed << 10) / distance, (nextY - unit.posY) * (speed << 10) / distance);
            moving = true;
        } else if (unit.pathIndex + 1 >= unit.pathLength) {
            unit.onMove(nextX - unit.posX, nextY - unit.posY);
            moving = false;
        } else {
            unit.pathIndex++;
            moving = stepAlongPath(unit);
        }
        return moving;
    }

    /**
     * Finds a route from one point to another over the nav mesh with a breadth-first search from
     * the start triangle, then fills unit.pathX/pathY with pathLength points: edge midpoints
     * followed by the destination. Returns false with pathLength 0 when either end is off the mesh
     * or no route exists.
     */
    boolean findPath(Sprite unit, int fromX, int fromY, int toX, int toY) {
        // A fresh zeroed array; when start and goal are the same triangle no other entry is ever
        // read.
        triDist = new short[triangleCount];
        unit.pathLength = 32767;
        unit.pathIndex = 0;
        int start = triangleAt(fromX, fromY);
        int goal = triangleAt(toX, toY);
        boolean found;
        if (start >= 0 && goal >= 0) {
            triDist[start] = 1;
            search: {
                if (start == goal) {
                    unit.pathLength = 1;
                } else {
                    // 32767 marks unreached triangles so expandFrom takes them.
                    for (int i = 0; i < triangleCount; i++) {
                        triDist[i] = 32767;
                    }
                    triDist[start] = 1;
                    this.reachCount = 0;
                    // The first frontier holds at most the start triangle's three neighbours.
                    this.reachQueue = new short[3];
                    if (!expandFrom(start, goal, (short) 1)) {
                        // Each round expands the whole previous frontier into a new queue twice
                        // its size; rounds stop once the distance reaches triangleCount.
                        for (int distance = (short) (1 + 1); distance < triangleCount; distance++, distance = (short) distance) {
                            short[] reachQueue = this.reachQueue;
                            short reachCount = this.reachCount;
                            this.reachCount = 0;
                            this.reachQueue = new short[reachCount * 2];
                            for (int i = 0; i < reachCount; i++) {
                                if (expandFrom(reachQueue[i], goal, (short) distance)) {
                                    // Neighbours of frontier distance d get d + 1, so the path
                                    // holds d + 1 points: d waypoints plus the destination.
                                    // Example: a goal two edges away gives distance 2, pathLength
                                    // 3.
                                    distance++;
                                    unit.pathLength = (short) distance;
                                    break search;
                                }
                            }
                        }
                        // The goal was never labelled, so the search reports no route.
                        this.reachQueue = null;
                        unit.pathLength = 0;
                        return false;
                    } else {
                        unit.pathLength = 2;
                    }
                }
            }
            // The last slot holds the exact destination; buildPathPoints fills the rest from the
            // goal backward.
            unit.pathX = new short[unit.pathLength];
            unit.pathY = new short[unit.pathLength];
            unit.pathX[unit.pathLength - 1] = (short) toX;
            unit.pathY[unit.pathLength - 1] = (short) toY;
            buildPathPoints(unit, start, goal);
            found = true;
        } else {
            unit.pathLength = 0;
            found = false;
        }
        return found;
    }

    @Override
    protected int resolveScene(int mode) {
        switch (mode) {
            case 1:
                needsRedraw = true;
                // While walking, each request carries the player's position.
                PacketDispatcher.enabledFeatures = 4;
                break;
            case 2:
                state = 0;
                break;
            case 6:
                state = 0;
                break;
            default:
                break;
        }
        return mode;
    }

    /**
     * Linear search for a unit at exactly x, y with the given state, -1 when none.
     */
    public int findUnitAt(int x, int y, int kind) {
        int i;
        for (i = 0; i < units.length; i++) {
            if (units[i].posX == x && units[i].posY == y && kind == units[i].state) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * Stores type and target so paint's transfer scene can resend them, clears weather and the
     * partner pet, switches to the transfer scene 6 and sends packet 16853.
     */
    public void requestTransfer(int type, int target) {
        logPage = (byte) type;
        this.pendingArg = target;
        String typeText = "" + type;
        String targetText = "" + target;
        weatherMode = 0;
        partnerPet.reset();
        setPendingScene(6);
        manager.guildPanel.requestHide();
        manager.sendPacketWithArg(transferRequest(logPage, this.pendingArg), 3, -2);
    }

    /**
     * Draws the map in layers: tiles, areas, units, decorations, quest markers and pick markers,
     * then the bottom bar, HUD and weather, and on top the notice box and banner.
     */
    public void drawWorld(Renderer g) {
        GameView.clearScreen(0);
        tileMap.draw(g);
        drawAreas(g);
        g.setColor(0);
        tileMap.drawActors(g, units, 16777214);
        drawDecorations(g);
        drawQuestIcons(g, 0);
        drawPickMarkers(g);
        g.setColor(0);
        g.fillRect(0, 452, 320, 28);
        drawHud(g);
        drawWeather(g);
        if (logTicks > 0 && isCurrent()) {
            int height = logLength * 24 + 44;
            logTicks--;
            int top = 480 - height >> 1;
            g.setColor(8469776);
            String text = logBuffer.toString();
            int offset = 0;
            for (int i = 0; i < logLength; i++) {
                GameMain.drawOutlinedText(g, text.substring(offset, logLengths[i] + offset), 160, top + i * 24, 16170857, 0, 17);
                offset = logLengths[i] + offset;
            }
            // When the ticks run out the lines are dropped so the next readNotices starts a new
            // box.
            if (logTicks <= 0) {
                logLength = 0;
                logBuffer = new StringBuffer();
            }
        }
        // The banner runs 200 frames, then clears itself and the weather.
        if (logActive && isCurrent()) {
            manager.shopPanel.drawHeaderBar(g, 240);
            manager.shopPanel.drawRichText(g, logText, 10, 240, 16732240, logFrame);
            logFrame++;
            if (logFrame > 200) {
                logActive = false;
                setWeather(0);
            }
        }
    }

    /**
     * Reads the player's new map and position, the base stats, then the map block; exit and path
     * flags are cleared first so nothing from the old map carries over.
     */
    void readEnterMap(PacketRecord reader, DataInputStream stream) throws IOException {
        playerPet.mapId = stream.readShort();
        playerPet.posX = stream.readShort();
        playerPet.posY = stream.readShort();
        manager.worldPanel.readBase(stream);
        exitRequested = false;
        pathBlocked = false;
        readMapData(reader, stream);
    }

    public void readPosition(DataInputStream stream) throws IOException {
        // A non-zero first byte only requests leaving the map; otherwise the player jumps to the
        // new position and the view recentres.
        if ((stream.readByte() != 0 ? 1 : 0) != 0) {
            exitRequested = true;
        } else {
            String oldXText = "" + (int) playerPet.posX;
            String oldYText = "" + (int) playerPet.posY;
            playerPet.posX = stream.readShort();
            playerPet.posY = stream.readShort();
            // The door id the player arrives on, so checkTriggers does not prompt for it right
            // away.
            pendingItemType = (short) stream.readByte();
            String newXText = "" + (int) playerPet.posX;
            String newYText = "" + (int) playerPet.posY;
            tileMap.centerView(playerPet.posX, playerPet.posY);
        }
    }

    /**
     * The type byte and int target after the fixed leading byte 9; requestTransfer stores both for
     * resending.
     */
    public PacketBuffer transferRequest(int type, int target) {
        PacketBuffer packet = new PacketBuffer(16853);
        packet.writeByte(9);
        packet.writeByte(type);
        packet.writeInt(target);
        packet.done = false;
        packet.flags = 60;
        return packet;
    }

    /**
     * Draws the weather layer: modes 2 and 3 move 20 particles across the 320x480 screen with
     * wrap-around, mode 5 plays five button animations in turn.
     */
    public void drawWeather(Renderer g) {
        switch (weatherMode) {
            case 2:
                for (int y = 0; y < 480; y += 40) {
                    for (int x = 0; x < 320; x += 40) {
                        g.drawSprite(mainArchive.getEntry(45), x, y, 20);
                    }
                }
                for (int i = 0; i < particleCount; i++) {
                    // Speed is 5 or 9 px per frame by particle type, moving down and to the right;
                    // x wraps past 320 and y wraps at 480.
                    particleYs[i] += (particleTypes[i] << 2) + 5;
                    particleXs[i] += (particleTypes[i] << 2) + 5;
                    if (particleXs[i] > 320) {
                        particleXs[i] -= 320;
                    }
                    particleYs[i] %= 480;
                    g.drawSprite(mainArchive.getEntry(particleTypes[i] + 64), particleXs[i], particleYs[i], 3);
                }
                break;
            case 3:
                for (int i = 0; i < particleCount; i++) {
                    particleYs[i] += (particleTypes[i] << 2) + 5;
                    // Mode 3 moves left at twice the downward speed, 10 or 18 px per frame.
                    particleXs[i] -= (particleTypes[i] << 2) + 5 << 1;
                    if (particleXs[i] < 0) {
                        particleXs[i] += 320;
                    }
                    particleYs[i] %= 480;
                    g.drawSprite(mainArchive.getEntry(particleTypes[i] + 31), particleXs[i], particleYs[i], 3);
                }
                break;
            case 5:
                for (int i = 0; i < 5; i++) {
                    // Each slot counts down its start delay (0, 3, 6, 9, 12 frames) before
                    // animating; odd slots restart as soon as their animation finishes, even ones
                    // only on odd frames.
                    if (particleTypes[i] > 0) {
                        particleTypes[i]--;
                    } else {
                        manager.smallButtons[i].paint(g, particleXs[i], particleYs[i]);
                        if (i % 2 == 1) {
                            if (manager.smallButtons[i].isFinished()) {
                                // Restart positions: x = 55 + 22 * randomRange(2, 10) and y = 480
                                // - 60 * randomRange(0, 3).
                                particleYs[i] = 480 - GameView.randomRange(0, 3) * 60;
                                particleXs[i] = GameView.randomRange(2, 10) * 22 + 45 + 10;
                            }
                        } else if (GameView.frameCount % 2 == 1 && manager.smallButtons[i].isFinished()) {
                            particleYs[i] = 480 - GameView.randomRange(0, 3) * 60;
                            particleXs[i] = GameView.randomRange(2, 10) * 22 + 45 + 10;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Parses a map block when its first byte is 0, in a fixed order that must match the stream;
     * any other first byte leaves state at that value and cannonActive false, so paint requests
     * the data again.
     */
    void readMapData(PacketRecord reader, DataInputStream stream) throws IOException {
        int i = 0;
        state = stream.readByte();
        cannonActive = false;
        if (state == 0) {
            state = 1000;
            tileMap.clear();
            tileMap.load(stream, false);
            state = 2000;
            script.readScripts(stream);
            state = 3000;
            script.readQuestFlags(stream);
            state = 4000;
            script.readNameTable(stream);
            state = 5000;
            script.readTextTable(stream);
            state = 6000;
            readSpawns(stream);
            state = 7000;
            // Mines listed here are dug; setMine removes their effect actors and sets their bits.
            byte mineCount = stream.readByte();
            for (; i < mineCount; i++) {
                setMine(stream.readShort(), stream.readShort(), true);
            }
            tileMap.version = stream.readInt();
            state = 8000;
            script.readQuests(stream, reader);
            state = 9000;
            script.readQuestSlots(reader, stream);
            cannonActive = true;
            state = 10001;
        }
    }

    /**
     * Rebuilds the map's contents from the stream: it empties all unit slots except the player's,
     * then reads objects, decorations, props, guards, NPCs, the nav mesh with its links, quest
     * icons, picks, mines, doors, areas and the name block, in that fixed order.
     */
    public void readMapContents(DataInputStream stream) throws IOException {
        for (int i = 1; i < 1024; i++) {
            units[i].reset();
        }
        // The player's own child unit is spawned again because the reset loop above cleared every
        // other slot.
        playerPet.spawnChild();
        short objectCount = stream.readShort();
        for (int i = 0; i < objectCount; i++) {
            int objectType = stream.readUnsignedByte();
            byte flags = stream.readByte();
            short objectX = stream.readShort();
            short objectY = stream.readShort();
            short slot = freeSlot();
            BeamEffect object = new BeamEffect(this, slot, objectType, (byte) 3);
            object.posX = (short) (objectX - tileMap.originPixelX);
            object.posY = (short) (objectY - tileMap.originPixelY);
            // Only the low three flag bits pick the sprite.
            object.spriteIndex = flags & 7;
            units[slot] = object;
            // On the siege map objects, props and NPCs in a locked group start hidden.
            units[slot].visible = isUnlocked(units[slot].posX, units[slot].posY);
        }
        short decorCount = stream.readShort();
        decorTable.allocate(decorCount);
        decorTable.read(null, stream);
        for (int i = 0; i < decorCount; i++) {
            decorTable.decrementShort((short) 2, i, tileMap.originPixelX);
            decorTable.decrementShort((short) 3, i, tileMap.originPixelY);
        }
        int propCount = stream.readUnsignedByte();
        for (int i = 0; i < propCount; i++, i = (byte) i) {
            short propType = stream.readShort();
            byte flags = stream.readByte();
            short propX = stream.readShort();
            short propY = stream.readShort();
            short slot = freeSlot();
            BeamEffect object = new BeamEffect(this, slot, propType, (byte) 2);
            object.posX = (short) (propX - tileMap.originPixelX);
            object.posY = (short) (propY - tileMap.originPixelY);
            object.spriteIndex = flags & 7;
            units[slot] = object;
            units[slot].visible = isUnlocked(units[slot].posX, units[slot].posY);
            object.index = (byte) i;
        }
        int guardCount = stream.readUnsignedByte();
        // Guards are pets of kind 14 that stand on their read position, their goal set to the same
        // point so they do not walk.
        for (byte guard = 0; guard < guardCount; guard++) {
            short slot = freeSlot();
            Pet pet = new Pet(this, (byte) 14, slot, 0);
            int look = stream.readUnsignedByte();
            int level = stream.readUnsignedByte();
            short firstValue = stream.readShort();
            short secondValue = stream.readShort();
            pet.setStats(look, level, firstValue, stream.readShort(), secondValue, (short) 0, stream.readShort());
            byte hostile = stream.readByte();
            short petX = stream.readShort();
            short petY = stream.readShort();
            pet.setDirection(1);
            if (hostile != 0) {
                pet.hostile = true;
            } else {
                pet.hostile = false;
            }
            units[slot] = pet;
            pet.mapId = playerPet.mapId;
            pet.posX = (short) (petX - tileMap.originPixelX);
            pet.posY = (short) (petY - tileMap.originPixelY);
            pet.goalX = pet.posX;
            pet.goalY = pet.posY;
            pet.index = guard;
        }
        int npcCount = stream.readUnsignedByte();
        for (int i = 0; i < npcCount; i++) {
            short slot = freeSlot();
            Npc npc = new Npc(this, slot);
            npc.read(stream);
            npc.posX = npc.homeX;
            npc.posY = npc.homeY;
            units[slot] = npc;
            units[slot].visible = isUnlocked(units[slot].posX, units[slot].posY);
        }
        triangleCount = stream.readShort();
        triX0 = new short[triangleCount];
        triY0 = new short[triangleCount];
        triX1 = new short[triangleCount];
        triY1 = new short[triangleCount];
        triX2 = new short[triangleCount];
        triY2 = new short[triangleCount];
        triMinX = new short[triangleCount];
        triMinY = new short[triangleCount];
        triW = new short[triangleCount];
        triH = new short[triangleCount];
        triSlotMask = new int[triangleCount];
        triDist = new short[triangleCount];
        for (int i = 0; i < triangleCount; i++) {
            triX0[i] = (short) (stream.readShort() - tileMap.originPixelX);
            triY0[i] = (short) (stream.readShort() - tileMap.originPixelY);
            triX1[i] = (short) (stream.readShort() - tileMap.originPixelX);
            triY1[i] = (short) (stream.readShort() - tileMap.originPixelY);
            triX2[i] = (short) (stream.readShort() - tileMap.originPixelX);
            triY2[i] = (short) (stream.readShort() - tileMap.originPixelY);
            // Bounding box per triangle. Example: x values 10, 30 and 20 give minX 10 and width
            // 21.
            triMinX[i] = (short) Math.min(triX0[i], Math.min(triX1[i], triX2[i]));
            triMinY[i] = (short) Math.min(triY0[i], Math.min(triY1[i], triY2[i]));
            triW[i] = (short) (Math.max(triX0[i], Math.max(triX1[i], triX2[i])) - triMinX[i] + 1);
            triH[i] = (short) (Math.max(triY0[i], Math.max(triY1[i], triY2[i])) - triMinY[i] + 1);
        }
        // link triangles that share an edge
        for (int i = 0; i < triangleCount; i++) {
            // Every edge of triangle i contains vertex 0 or vertex 1, so a pair matching neither
            // cannot share an edge and is skipped without checking vertex 2.
            for (int other = i + 1; other < triangleCount; other++) {
                int first = vertexIndex(other, triX0[i], triY0[i]);
                int second = vertexIndex(other, triX1[i], triY1[i]);
                if (first + second != 0) {
                    // Vertices 0 and 1 both match: the shared edge is i's 1-2 edge and other's
                    // first-second edge.
                    if (first > 0 && second > 0) {
                        linkTriangles(i, other, 1, 2);
                        linkTriangles(other, i, first, second);
                    } else {
                        // One of vertices 0 and 1 matches and vertex 2 matches too: i's edge is
                        // that vertex with vertex 3, and other's edge uses the matching vertex's
                        // number in other together with third.
                        int third = vertexIndex(other, triX2[i], triY2[i]);
                        if (third != 0) {
                            linkTriangles(i, other, first > 0 ? 1 : 2, 3);
                            if (first <= 0) {
                                first = second;
                            }
                            linkTriangles(other, i, first, third);
                        }
                    }
                }
            }
        }
        byte iconTotal = stream.readByte();
        String label = "numQuestIcon" + (int) iconTotal;
        questIcons.allocate(iconTotal);
        if (iconTotal != 0) {
            questIcons.read(null, stream);
            for (int i = 0; i < iconTotal; i++) {
                questIcons.decrementShort((short) 2, i, tileMap.originPixelX);
                questIcons.decrementShort((short) 3, i, tileMap.originPixelY);
            }
        }
        // These readers must run in this order because each consumes its section of the stream.
        readPicks(stream);
        readMines(stream);
        readDoors(stream);
        readAreas(stream);
        StringUtil names = new StringUtil(stream);
        mapLabel = names.get(0);
        mapTitle = names.get(1);
    }

    /**
     * Sets the weather mode and seeds its particles: modes 2 and 3 get 20 at random positions with
     * type 0 or 1, mode 5 gets five slots 45 px apart with start delays of i * 3 frames.
     */
    public void setWeather(int mode) {
        weatherMode = mode;
        switch (weatherMode) {
            case 2:
            case 3:
                particleCount = 20;
                particleXs = new int[particleCount];
                particleYs = new int[particleCount];
                particleTypes = new byte[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleXs[i] = GameView.randomRange(0, 213);
                    particleYs[i] = GameView.randomRange(0, 320);
                    particleTypes[i] = (byte) (GameView.randomInt() & 1);
                }
                break;
            case 5:
                particleCount = 5;
                particleXs = new int[particleCount];
                particleYs = new int[particleCount];
                particleTypes = new byte[particleCount];
                for (int i = 0; i < particleCount; i++) {
                    particleXs[i] = i * 45 + 45 + 10;
                    particleYs[i] = 480 - GameView.randomRange(0, 3) * 60;
                    particleTypes[i] = (byte) (i * 3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes every state-6 actor with spriteId2 21 standing exactly at x, y; setMine passes the
     * mine spot 10 px lower, where it placed the effect.
     */
    public void removeMineEffect(int x, int y) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].posX == x && units[i].posY == y && units[i].state == 6 && ((MapActor) units[i]).spriteId2 == 21) {
                units[i].reset();
            }
        }
    }

    /**
     * Draws only areas overlapping a 200x200 box centred on the player, each as a filled ellipse
     * with an outline.
     */
    public void drawAreas(Renderer g) {
        for (int i = 0; i < areaTable.rowCount; i++) {
            short areaX = areaTable.getShort((short) 0, i);
            short areaY = areaTable.getShort((short) 1, i);
            short areaW = areaTable.getShort((short) 2, i);
            short areaH = areaTable.getShort((short) 3, i);
            if (GameView.rectsOverlap(playerPet.posX - 100, playerPet.posY - 100, 100 * 2, 100 * 2, areaX, areaY, areaW, areaH)) {
                g.setColor(15966756);
                g.fillArc(areaX + tileMap.cameraX, areaY + tileMap.cameraY, areaW, areaH, 0, 360);
                g.setColor(0);
                g.strokeArc(areaX + tileMap.cameraX, areaY + tileMap.cameraY, areaW - 1, areaH - 1, 0, 360);
            }
        }
    }

    /**
     * Replaces all other players' pets with the list in the stream; each starts with its goal at
     * its position so it stands still.
     */
    public void readPets(PacketRecord reader, DataInputStream stream) throws IOException {
        for (int i = 1; i < 1024; i++) {
            if (units[i].state == 1) {
                units[i].reset();
            }
        }
        int count = stream.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int petId = stream.readInt();
            short slot = freeSlot();
            Pet pet = new Pet(this, (byte) 1, slot, petId);
            units[slot] = pet;
            pet.mapId = playerPet.mapId;
            pet.posX = stream.readShort();
            pet.posY = stream.readShort();
            pet.goalX = pet.posX;
            pet.goalY = pet.posY;
            pet.load(reader, stream, true, false);
            pet.spawnChild();
            pet.status = stream.readByte();
        }
    }

    /**
     * Reads the spawn points and their initial visibility: bit i of the first int set means spawn
     * i starts hidden. Old spawn actors are reset first so none stay in units after actorSlots is
     * replaced.
     */
    public void readSpawns(DataInputStream stream) throws IOException {
        int hiddenMask = stream.readInt();
        spawnCount = (short) stream.readByte();
        for (int i = 0; i < actorSlots.length; i++) {
            if (actorSlots[i] != null) {
                actorSlots[i].reset();
                actorSlots[i] = null;
            }
        }
        actorSlots = null;
        actorSlots = new MapActor[spawnCount];
        if (spawnCount != 0) {
            spawnX = new short[spawnCount];
            spawnY = new short[spawnCount];
            spawnType = new short[spawnCount];
            spawnFlagA = new byte[spawnCount];
            spawnFlagB = new byte[spawnCount];
            for (int i = 0; i < spawnCount; i++) {
                spawnX[i] = stream.readShort();
                spawnY[i] = stream.readShort();
                spawnType[i] = stream.readShort();
                spawnFlagB[i] = stream.readByte();
                spawnFlagA[i] = stream.readByte();
                // Called only after row i is read, since setSpawn reads the spawn arrays at that
                // index.
                setSpawn(i, (1 << i & hiddenMask) == 0, 0, 0);
            }
        }
    }

    /**
     * Linear search of the mine rows for an exact position, -1 when none.
     */
    public int findMine(int x, int y) {
        int i;
        for (i = 0; i < mines.rowCount; i++) {
            short mineX = mines.getShort((short) 0, i);
            short mineY = mines.getShort((short) 1, i);
            if (mineX == x && mineY == y) {
                return i;
            }
        }
        i = -1;
        return i;
    }

    /**
     * Turns a moved touch into a walk: the screen point minus the camera gives the map point, and
     * when it lies on the mesh the player pathfinds there and the tap marker starts. Nothing
     * happens while playerPet flag 2 is set.
     */
    public void handlePointer(int key) {
        if (GameView.touchX > 0 && (playerPet.flags & 2) == 0 && (lastMouseX != GameView.touchX || lastMouseY != GameView.touchY)
                && key == 268435455) {
            hoverX = GameView.touchX - tileMap.cameraX;
            hoverY = GameView.touchY - tileMap.cameraY;
            lastMouseX = GameView.touchX;
            lastMouseY = GameView.touchY;
            if (triangleAt(hoverX, hoverY) >= 0) {
                hoverFlashTicks = 8;
                pathBlocked = walkTo(hoverX, hoverY);
            }
        }
    }

    /**
     * For each pick spot whose quest and step match an active quest in mode 1, draws marker 55
     * centred above the object at that spot, bobbing 2 px for 8 of every 16 frames.
     */
    public void drawPickMarkers(Renderer g) {
        for (int i = 0; i < picks.rowCount; i++) {
            int taskIndex = -1;
            for (int task = 0; task < script.activeCount; task++) {
                if (script.activeQuests[task].questId == picks.getShort((short) 2, i)
                        && script.activeQuests[task].questStep == picks.getByte((byte) 3, i)) {
                    taskIndex = task;
                    break;
                }
            }
            if (taskIndex >= 0 && taskIndex < script.activeCount && script.activeQuests[taskIndex].mode == 1) {
                int index = findUnitAt(picks.getShort((short) 0, i), picks.getShort((short) 1, i), 3);
                if (index >= 0) {
                    int left = units[index].posX - units[index].leftExtent;
                    int top = units[index].posY - units[index].topExtent;
                    short right = units[index].rightExtent;
                    int width = units[index].leftExtent + right;
                    int bob = GameView.frameCount % 16 < 8 ? 2 : 0;
                    g.drawSprite(mainArchive.getEntry(55), (width >> 1) + left + this.tileMap.cameraX, this.tileMap.cameraY + top - bob, 33);
                }
            }
        }
    }

    /**
     * Applies one event to another player's pet found by id; events other than 0, 9 and 11 do
     * nothing when the pet is not on this map.
     */
    void readPetEvent(PacketRecord reader, DataInputStream stream) throws IOException {
        byte event = stream.readByte();
        int petId = stream.readInt();
        Pet pet = findPet(petId);
        switch (event) {
            case 0:
                {
                    if (pet != null) {
                        pet.reset();
                    }
                    // A new pet replaces any old one with the same id and goes into petSlot, which
                    // frees the oldest non-friend when more than 32 pets are present.
                    int slot = petSlot();
                    if (slot > 0) {
                        Pet added = new Pet(this, (byte) 1, (short) slot, petId);
                        units[slot] = added;
                        added.mapId = playerPet.mapId;
                        added.posX = stream.readShort();
                        added.posY = stream.readShort();
                        added.goalX = added.posX;
                        added.goalY = added.posY;
                        added.load(reader, stream, true, false);
                        added.status = stream.readByte();
                    }
                    break;
                }
            case 1:
                if (pet != null) {
                    short goalX = stream.readShort();
                    short goalY = stream.readShort();
                    if (stream.readShort() == pet.mapId) {
                        pet.goalX = goalX;
                        pet.goalY = goalY;
                        // When a team is active and this pet is the first team entry, the player
                        // walks to the same goal, following that member.
                        if (manager.worldPanel.activeIndex > 0 && manager.worldPanel.scoreTable.getIntValue(0, 0) == pet.timer) {
                            pathBlocked = walkTo(pet.goalX, pet.goalY);
                        }
                    }
                }
                break;
            case 2:
                if (pet != null) {
                    pet.reset();
                }
                break;
            case 3:
                if (pet != null) {
                    pet.titleId = stream.readShort();
                }
                break;
            case 4:
                if (pet != null) {
                    pet.readFlags(stream);
                }
                break;
            case 5:
                if (pet != null) {
                    pet.reset();
                }
                break;
            case 6:
                if (pet != null) {
                    // The player's own gain arrives as fresh base stats and sets bit 1 of
                    // worldPanel.flags, which makes drawHud show sprite 135; others add the byte
                    // to their points. Either way an effect actor is attached to the pet's slot.
                    byte gained = stream.readByte();
                    if (pet.timer == playerPet.timer) {
                        manager.worldPanel.readBase(stream);
                        manager.worldPanel.flags |= 1;
                    } else {
                        pet.points = (byte) (gained + pet.points);
                    }
                    short slot = freeSlot();
                    MapActor actor = new MapActor(this, slot, 0, (byte) 6);
                    actor.setPosition(pet.posX, (short) (pet.posY + 4), 0);
                    actor.targetIndex = pet.slot;
                    units[slot] = actor;
                }
                break;
            case 7:
                if (pet != null) {
                    pet.status = stream.readByte();
                }
                break;
            case 8:
                if (pet != null) {
                    pet.childId = stream.readInt();
                    pet.titleLevel = stream.readByte();
                    pet.spawnChild();
                }
                break;
            case 9:
                if (manager.worldPanel.activeIndex > 0) {
                    byte value = stream.readByte();
                    for (int i = 0; i < manager.worldPanel.scoreTable.rowCount; i++) {
                        if (manager.worldPanel.scoreTable.getIntValue(0, i) == petId) {
                            manager.worldPanel.scoreTable.setByte((byte) 5, i, value);
                            break;
                        }
                    }
                }
                break;
            case 10:
                if (pet != null) {
                    pet.fxId = stream.readShort();
                    pet.spawnFx();
                }
                break;
            case 11:
                // A new unlock mask on the siege map re-evaluates the visibility of every prop and
                // state-4 unit.
                unlockMask = stream.readLong();
                if (siegeMapId == playerPet.mapId) {
                    for (int i = 1; i < 1024; i++) {
                        if (units[i].state == 2 || units[i].state == 4) {
                            units[i].visible = isUnlocked(units[i].posX, units[i].posY);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows or hides a batch of spawns by position; the count and positions are only read when the
     * map id is the player's.
     */
    void readSpawnToggles(DataInputStream stream) throws IOException {
        boolean visible;
        if (stream.readByte() == 1) {
            visible = true;
        } else {
            visible = false;
        }
        short mapId = stream.readShort();
        if (playerPet.mapId == mapId) {
            byte count = stream.readByte();
            String countText = "" + (int) count;
            String visibleText = "" + visible;
            for (int i = 0; i < count; i++) {
                setSpawn(-1, visible, stream.readShort(), stream.readShort());
            }
        }
    }

    /**
     * Pixel position as 16-px tile coordinates. Example: (37, 130) gives "(2,8)".
     */
    public String formatTile(int x, int y) {
        return "(" + (x >> 4) + "," + (y >> 4) + ")";
    }

    /**
     * Handles one frame of player movement: the key move is tried, then checkTriggers; a trigger
     * puts the player back on the old spot and starts the area script it chose, otherwise a moved
     * player is kept on the mesh. playerPet flag 2 freezes movement.
     */
    public void handleMove(int key) {
        if ((playerPet.flags & 2) != 0) {
            playerPet.idle();
        } else {
            short oldX = playerPet.posX;
            short oldY = playerPet.posY;
            boolean walked = walkKey(key);
            // Triggers are checked before the mesh fix so an area reached this step still fires,
            // and the position is reverted so the player does not walk further in while the dialog
            // opens.
            if (checkTriggers()) {
                playerPet.posX = oldX;
                playerPet.posY = oldY;
                playerPet.idle();
                if (selectedPoint >= 0) {
                    script.startSegment(selectedPoint);
                }
            } else if (walked || pathBlocked) {
                resolvePetMove(playerPet, oldX, oldY);
            }
            playerPet.syncPosition();
        }
    }

    /**
     * Loading screen: forces scenes 3 and 4 back to 1, then draws the map with only part of the
     * units and covers it with a grid of sprite 45 every 40 px.
     */
    public void drawLoading(Renderer g) {
        if (sceneId == 3 || sceneId == 4) {
            sceneId = 1;
        }
        GameView.clearScreen(16711935);
        tileMap.draw(g);
        tileMap.drawActors(g, units, 8);
        drawDecorations(g);
        g.setColor(0);
        g.fillRect(0, 452, 320, 28);
        for (int y = 0; y < 480; y += 40) {
            for (int x = 0; x < 320; x += 40) {
                g.drawSprite(mainArchive.getEntry(45), x, y, 20);
            }
        }
    }

    /**
     * Reads the player's stats and replaces all other pets, like readPets; after a direct entry
     * from offline hosting it fetches the hosting result once and clears the offline flag.
     */
    void readPlayerAndPets(PacketRecord reader, DataInputStream stream) throws IOException {
        playerPet.readStats(stream);
        for (int i = 1; i < 1024; i++) {
            if (units[i].state == 1) {
                units[i].reset();
            }
        }
        int count = stream.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            int petId = stream.readInt();
            short slot = freeSlot();
            Pet pet = new Pet(this, (byte) 1, slot, petId);
            units[slot] = pet;
            pet.mapId = playerPet.mapId;
            pet.posX = stream.readShort();
            pet.posY = stream.readShort();
            pet.goalX = pet.posX;
            pet.goalY = pet.posY;
            pet.load(reader, stream, true, false);
            pet.spawnChild();
            pet.status = stream.readByte();
        }
        playerPet.spawnChild();
        if (offline) {
            offline = false;
            manager.guildPanel.setPendingScene(1);
            manager.sendPacketToPanelAt(GameSync.buildHostingRequest((byte) 0), 349, this, 0, 0);
        }
    }

    /**
     * Anchor offsets per image id for drawUnitImage, two signed bytes each.
     */
    public void readIconOffsets(DataInputStream stream) throws IOException {
        iconCount = stream.readShort();
        iconDx = new byte[iconCount];
        iconDy = new byte[iconCount];
        for (int i = 0; i < iconCount; i++) {
            iconDx[i] = stream.readByte();
            iconDy[i] = stream.readByte();
        }
    }

    /**
     * Draws the HUD: status bars, then either the tower panel on tower maps or the minimap
     * elsewhere, the battle timer, status icons, soft-key buttons with party icons, recent chat
     * and the tap marker.
     */
    public void drawHud(Renderer g) {
        if (manager.guildPanel.isFlagClear(1)) {
            // The marker flag is on only when a pet HP value (0 or more) is present.
            boolean hasMarker = manager.worldPanel.petHpPermille >= 0;
            manager.drawStatusBars(g, 0, 0, manager.worldPanel.timeA, manager.worldPanel.timeB, manager.worldPanel.shortsEleven[0],
                    manager.worldPanel.shortsEleven[1], manager.worldPanel.petHpPermille, manager.worldPanel.ratioA, manager.worldPanel.ratioB,
                    1000, 1000, 1000, false, true, hasMarker);
        }
        if (isTowerMap()) {
            g.drawSprite(mainArchive.getEntry(123), 260 - 1, 2 - 1, 20);
            if (bonusA != 0) {
                g.drawSpriteClipped(mainArchive.getEntry(90), 40, 0, 20, 20, 0, 260, 2 + 44, 20);
                GameMain.drawDigits(g, mainArchive.getEntry(49), 260 + 20, 2 + 44, bonusA, 0, false, 20, 5, 7);
            }
            if (bonusB != 0) {
                g.drawSpriteClipped(mainArchive.getEntry(90), 60, 0, 20, 20, 0, 260, 2 + 64, 20);
                GameMain.drawDigits(g, mainArchive.getEntry(49), 260 + 20, 2 + 64, bonusB, 0, false, 20, 5, 7);
            }
            g.setColor(16777215);
            // Single count: a bar of counts / 2 px and the number. In the split case the low 4
            // bits and high 4 bits are two counts drawn as separate bars. Example: 0x35 gives 5
            // and 3.
            if (currentIndex != 1 && currentIndex != 4 && currentIndex != 7 || modeA == 0 || modeA == 1) {
                g.setColor(0);
                g.fillRect(260, 2 + 24, 12, 4);
                g.setColor(32768);
                g.fillRect(260 + 1, 2 + 25, counts[currentIndex] / 2, 2);
                GameMain.drawDigits(g, mainArchive.getEntry(49), 260 + 4, 2 + 21, counts[currentIndex], 0, false, 20, 5, 7);
            } else {
                int blueCount = counts[currentIndex] & 0xf;
                int redCount = (counts[currentIndex] & 0xf0) >> 4;
                g.setColor(0);
                g.fillRect(260, 2 + 24, 12, 4);
                g.setColor(0);
                g.fillRect(260, 2 + 34, 12, 4);
                g.setColor(255);
                g.fillRect(260 + 1, 2 + 25, blueCount, 2);
                GameMain.drawDigits(g, mainArchive.getEntry(49), 260 + 4, 2 + 21, blueCount, 0, false, 20, 5, 7);
                g.setColor(16711680);
                g.fillRect(260 + 1, 2 + 35, redCount, 2);
                GameMain.drawDigits(g, mainArchive.getEntry(49), 260 + 4, 2 + 31, redCount, 0, false, 20, 5, 7);
            }
            g.drawSprite(mainArchive.getEntry(107), 260, 2, 20);
            int left = 260 + 20;
            g.setColor(16753920);
            g.fillRect(left + 8, 2, 4, 4);
            if (currentIndex == 9) {
                g.setColor(16777215);
                g.strokeRect(left + 8, 2, 4, 4);
            }
            int top = 2 + 8;
            // Towers 0-8 form a 3x3 grid indexed column * 3 + row, 8 px apart; towers 9 and 10 are
            // single squares above and below it.
            for (int column = 0; column < 3; column++) {
                int cellX = column * 8 + 280;
                for (int row = 0; row < 3; row++) {
                    int cellY = row * 8 + 10;
                    int tower = column * 3 + row;
                    switch (statusFlags[tower]) {
                        case 0:
                            g.setColor(255);
                            if (counts[tower] == 0) {
                                g.setColor(8421504);
                            }
                            break;
                        case 1:
                            g.setColor(16711680);
                            if (counts[tower] == 0) {
                                g.setColor(8421504);
                            }
                            break;
                        default:
                            g.setColor(32768);
                            break;
                    }
                    g.fillRect(cellX, cellY, 4, 4);
                    if (currentIndex == column * 3 + row) {
                        g.setColor(16777215);
                        g.strokeRect(cellX, cellY, 4, 4);
                    }
                }
            }
            top += 24;
            g.setColor(8388736);
            g.fillRect(left + 8, top, 4, 4);
            if (currentIndex == 10) {
                g.setColor(16777215);
                left += 8;
                g.strokeRect(left, top, 4, 4);
            }
        } else {
            short playerX = playerPet.posX;
            short playerY = playerPet.posY;
            if (manager.guildPanel.isFlagClear(2)) {
                g.drawSprite(mainArchive.getEntry(123), 260 - 1, 2 - 1, 20);
                g.clipRect(260, 2, 50, 40);
                // Translates so the player lands at the centre of the 50x40 minimap at 8%.
                // Example: posX 500 gives originX 285 - 40 = 245, and the player's dot at 40 ends
                // at 285.
                int originX = 260 + 50 / 2 - playerX * 8 / 100;
                int originY = 40 / 2 + 2 - playerY * 8 / 100;
                g.translate(originX, originY);
                g.setColor(13421772);
                // Mesh outline from each triangle's three neighbour fields: field 0 with edge 0-1,
                // field 1 with 2-0 and field 2 with 1-2.
                for (int i = 0; i < triangleCount; i++) {
                    int links = triSlotMask[i];
                    if (links != 0) {
                        drawMapEdge(g, 8, links >> 0 & 0x3ff, triX0[i], triY0[i], triX1[i], triY1[i]);
                        drawMapEdge(g, 8, links >> 10 & 0x3ff, triX2[i], triY2[i], triX0[i], triY0[i]);
                        drawMapEdge(g, 8, links >> 20 & 0x3ff, triX1[i], triY1[i], triX2[i], triY2[i]);
                    }
                }
                drawQuestIcons(g, 8);
                drawMapDot(g, playerPet.posX, playerPet.posY, 8, 43520);
                // Spawn actors (state 5) show as dots of their own colour.
                for (int i = 0; i < units.length; i++) {
                    if (units[i].state == 5) {
                        drawMapDot(g, units[i].posX, units[i].posY, 8, 16711680);
                    }
                }
                // Team members other than the player show as dots when their pet is on this map.
                for (int i = 0; i < 5; i++) {
                    int memberId = manager.worldPanel.scoreTable.getIntValue(0, i);
                    if (memberId != playerPet.timer) {
                        int memberSlot = findUnit(memberId, 1);
                        if (memberSlot >= 0) {
                            drawMapDot(g, units[memberSlot].posX, units[memberSlot].posY, 8, 16753920);
                        }
                    }
                }
                // Only doors open under isDoorOpen show, at their trigger rectangle's centre.
                for (int i = 0; i < doorTable.rowCount; i++) {
                    if (isDoorOpen(doorTable.getByte((byte) 0, i))) {
                        drawMapDot(g, doorTable.getShort((short) 4, i) + (doorTable.getShort((short) 6, i) >> 1),
                                doorTable.getShort((short) 5, i) + (doorTable.getShort((short) 7, i) >> 1), 8, 65535);
                    }
                }
                g.translate(-originX, -originY);
                g.clipRect(0, 0, 320, 480);
                String name = mapName(playerPet.mapId);
                String tile = formatTile(playerPet.posX, playerPet.posY);
                g.clipRect(260, 44, 50, 26);
                // The name and tile coordinates scroll as a marquee: the offset runs from -50 up
                // to the text width, so the text enters at x 310 and moves left one pixel per
                // frame.
                int span = GameView.font.measureText(name) + GameView.font.measureText(tile) + 50;
                int scroll = GameView.frameCount % span - 50;
                GameMain.drawOutlinedText(g, name + " " + tile, 260 - scroll, 44 + 1, 16777215, 0, 20);
                g.clipRect(0, 0, 320, 480);
            }
        }
        drawBattleTimer(g);
        if ((manager.worldPanel.flags & 2) != 0) {
            g.drawSprite(mainArchive.getEntry(38), 256, 22, 24);
        }
        if ((manager.worldPanel.flags & 1) != 0) {
            g.drawSprite(mainArchive.getEntry(135), 256, 22, 24);
        }
        if (isCurrent()) {
            // Touch regions for the bottom soft keys; their ids are the key codes handleInput
            // handles.
            addButton(5, 0, 440, 40, 480 - 440);
            addButton(4, 320 - 40, 440, 40, 480 - 440);
            g.drawSprite(mainArchive.getEntry(63), 160, 480, 33);
            addButton(18, 79, 440, 35, 40);
            addButton(23, 79 + 48, 440, 70, 40);
            addButton(12, 79 + 127, 440, 51, 40);
            if (manager.worldPanel.activeIndex > 0) {
                int offset = 0;
                for (int i = 0; i < 5; i++) {
                    if (manager.worldPanel.scoreTable.getIntValue(0, i) != 0) {
                        drawPartyIcon(g, manager.worldPanel.scoreTable.getByte((byte) 1, i), offset + 12, 40);
                        offset += 25;
                    }
                }
            }
        }
        manager.shopPanel.drawRecentMessages(g, 342);
        // The tap marker plays frames 0 to 4 as the counter drops from 8, and stops once the
        // computed frame leaves 0-4.
        if (hoverFlashTicks >= 0) {
            int markX = hoverX + tileMap.cameraX - 12;
            int markY = hoverY + tileMap.cameraY - 12;
            int frame = 4 - (hoverFlashTicks >> 1);
            hoverFlashTicks--;
            if (frame < 5 && frame >= 0) {
                GameView.drawRegion(mainArchive.getEntry(106), markX, markY, frame * 24, 0, 24, 24);
            }
        }
    }

    /**
     * Reads a battle notice: kinds 0 and 4 set the two battle map ids, 2 and 3 show a text, 1
     * skips two shorts.
     */
    public void readBattleInfo(PacketRecord reader, DataInputStream stream) throws IOException {
        byte kind = stream.readByte();
        stream.readByte();
        eventTag = stream.readByte();
        switch (kind) {
            case 0:
                sizeAVal = stream.readShort();
                sizeBVal = stream.readShort();
                break;
            case 1:
                {
                    stream.readShort();
                    stream.readShort();
                    break;
                }
            case 2:
                manager.messagePanel.showText(reader.readString());
                break;
            case 3:
                manager.messagePanel.showText(reader.readString());
                break;
            case 4:
                {
                    sizeAVal = stream.readShort();
                    sizeBVal = stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Map ids whose triples in textTable give region, name and info.
     */
    public void readMapNames(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        wallIds = new short[count];
        for (int i = 0; i < count; i++) {
            wallIds[i] = stream.readShort();
        }
    }

    /**
     * Turns the direction key pairs into one step in directions 0, 3, 1 and 2, dropping any path
     * first; other keys idle the pet and return false.
     */
    public boolean walkKey(int key) {
        boolean walking;
        switch (key) {
            case 9:
            case 19:
                stopPath();
                playerPet.moveStep(0);
                walking = true;
                break;
            case 11:
            case 21:
                stopPath();
                playerPet.moveStep(3);
                walking = true;
                break;
            case 13:
            case 22:
                stopPath();
                playerPet.moveStep(1);
                walking = true;
                break;
            case 15:
            case 20:
                stopPath();
                playerPet.moveStep(2);
                walking = true;
                break;
            default:
                playerPet.idle();
                walking = false;
                break;
        }
        return walking;
    }

    /**
     * Paths only while the map scene is current or dialog 290 is open; the result becomes
     * pathBlocked.
     */
    boolean walkTo(int x, int y) {
        return !isCurrent() && manager.messagePanel.dialogId != 290 ? false : findPath(playerPet, playerPet.posX, playerPet.posY, x, y);
    }

    /**
     * Returns the first triangle, by index, containing the point, -1 when none; a point on an edge
     * shared by two triangles belongs to the lower index.
     */
    int triangleAt(int x, int y) {
        int[] xs = new int[3];
        int[] ys = new int[3];
        for (int i = 0; i < triangleCount; i++) {
            if (GameView.pointInRect(x, y, triMinX[i], triMinY[i], triW[i], triH[i])) {
                xs[0] = triX0[i];
                xs[1] = triX1[i];
                xs[2] = triX2[i];
                ys[0] = triY0[i];
                ys[1] = triY1[i];
                ys[2] = triY2[i];
                if (insidePolygon(x, y, xs, ys)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first script segment whose 16x16 box around its point overlaps the area's
     * rectangle, -1 when none or when the area index is out of range.
     */
    public short segmentForArea(int area) {
        String areaText = "" + area;
        String countText = "script.numMapSeg" + script.segCount;
        if (area < areaTable.rowCount) {
            for (short segment = 0; segment < script.segCount; segment++) {
                String segmentText = "" + (int) segment + "" + (int) script.segX[segment] + "" + (int) script.segY[segment];
                if (GameView.rectsOverlap(areaTable.getShort((short) 0, area), areaTable.getShort((short) 1, area),
                        areaTable.getShort((short) 2, area), areaTable.getShort((short) 3, area),
                        script.segX[segment] - 8, script.segY[segment] - 8, 16, 16)) {
                    return segment;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Reads the frame's key, handles touch walking, then, while the scene is current, maps menu
     * keys to panels and dialogs and passes the key to handleMove.
     */
    public void handleInput() {
        int key = GameView.pressedKey;
        handlePointer(key);
        if (isCurrent()) {
            // A held direction key replaces the pressed key so walking continues while it is held.
            switch (GameView.actionKey) {
                case 9:
                case 11:
                case 13:
                case 15:
                case 19:
                case 20:
                case 21:
                case 22:
                    key = GameView.actionKey;
                    break;
                default:
                    break;
            }
            switch (key) {
                case 4:
                    stopPath();
                    manager.guildPanel.setPendingScene(90);
                    break;
                case 5:
                    stopPath();
                    if ((playerPet.flags & 2) != 0) {
                        manager.guildPanel.setPendingScene(87);
                        break;
                    }
                    manager.guildPanel.setPendingScene(77);
                    break;
                case 7:
                    stopPath();
                    if (optionToggle) {
                        manager.messagePanel.show(412, "", 1, 1);
                        break;
                    }
                    manager.messagePanel.show(412, "", 1, 1);
                    break;
                case 8:
                    stopPath();
                    manager.guildPanel.setPendingScene(23);
                    break;
                case 10:
                    stopPath();
                    manager.guildPanel.setPendingScene(70);
                    break;
                case 12:
                case 23:
                    // Key 23 alone opens scene 106; key 12 first collects nearby players and, when
                    // there are 32 or more, fetches the item list before scene 31.
                    if (GameView.pressedKey == 23) {
                        manager.guildPanel.setPendingScene(106);
                        break;
                    }
                    stopPath();
                    manager.guildPanel.collectNearbyPlayers();
                    if (manager.guildPanel.nearbyPlayerCount >= 32) {
                        manager.sendPacketToPanelAt(itemListRequest(), 8, manager.guildPanel, 31, -1);
                        break;
                    }
                    manager.guildPanel.setPendingScene(31);
                    break;
                case 14:
                    stopPath();
                    manager.sendPacketToPanelAt(QuestLog.newQuestListRequest(), 19, manager.guildPanel, 21, 0);
                    break;
                case 16:
                    stopPath();
                    manager.guildPanel.setPendingScene(115);
                    break;
                case 17:
                    stopPath();
                    if (GameSync.mounted) {
                        manager.messagePanel.show(359, null, 1, 1);
                        break;
                    }
                    manager.messagePanel.show(358, null, 1, 1);
                    break;
                case 18:
                    stopPath();
                    manager.shopPanel.setPendingScene(59);
                    break;
                case 196966:
                    manager.sendPacketWithArg(GameSync.buildSettingRequest(0, (byte) 1), 360, -1);
                    break;
                case 196967:
                    manager.sendPacketWithArg(GameSync.buildSettingRequest(0, (byte) 0), 361, -1);
                    break;
                case 197020:
                    optionToggle = !optionToggle;
                    break;
                case 327754:
                    switch (manager.pendingCommand) {
                        case 0:
                            manager.guildPanel.setPendingScene(27);
                            break;
                        default:
                            manager.messagePanel.dismiss();
                            break;
                    }
                    break;
                case 328040:
                    switch (manager.pendingCommand) {
                        case 0:
                            manager.messagePanel.show(362, null, 1, 0);
                            break;
                        default:
                            manager.messagePanel.dismiss();
                            break;
                    }
                    break;
                case 328041:
                    switch (manager.pendingCommand) {
                        case 0:
                            manager.messagePanel.show(363, null, 1, 0);
                            break;
                        default:
                            manager.messagePanel.dismiss();
                            break;
                    }
                    break;
                default:
                    break;
            }
            handleMove(key);
        }
    }

    /**
     * Draws the war countdown or scores. remaining is bossDeadline minus now in seconds. Example:
     * 90 s left shows 1 minute and 30 seconds.
     */
    public void drawBattleTimer(Renderer g) {
        int remaining = (int) ((bossDeadline - System.currentTimeMillis()) / 1000L);
        int seconds = Math.abs(remaining) % 60;
        int minutes = (Math.abs(remaining) - seconds) / 60;
        // On map sizeBVal during the war: countdown before start, afterwards the two scores,
        // polling the cannon each draw.
        if (playerPet.mapId == sizeBVal && bossFight) {
            g.setColor(8469776);
            if (!battleStarted && remaining >= 0) {
                GameMain.drawOutlinedText(g, "\u8ddd\u79bb\u5f00\u6218\u8fd8\u6709", 160, 42 + 2, 16751929, 0, 17);
                if (Math.abs(remaining) < 60) {
                    GameMain.drawOutlinedText(g, "", 160, 42 + 24 + 2, 16711680, 0, 17);
                } else {
                    GameMain.drawOutlinedText(g, minutes + "" + seconds + "", 160, 42 + 24 + 2, 16751929, 0, 17);
                }
            } else {
                checkCannonAttack();
                GameMain.drawOutlinedText(g, "" + (int) bossScoreA, 160, 42 + 2, 16751929, 0, 17);
                GameMain.drawOutlinedText(g, "" + (int) bossScoreB, 160, 42 + 24 + 2, 16751929, 0, 17);
            }
        }
        // On map sizeAVal a framed countdown is drawn before the start, the scores afterwards.
        if (playerPet.mapId == sizeAVal) {
            if (!battleStarted && remaining >= 0) {
                manager.drawDefaultFrame(g, 0, 42, 320, 78);
                g.setColor(8469776);
                g.drawString("\u8ddd\u79bb\u6218\u6597\u5f00\u59cb\u8fd8\u6709", 160, 42 + 2, 17);
                if (Math.abs(remaining) < 60) {
                    g.setColor(16711680);
                }
                g.drawString(minutes + "" + seconds + "", 160, 42 + 24 + 2, 17);
                g.drawString("\u597d\u540e\u8fdb\u5165\u6218\u6597\u533a", 160, 42 + 2 + 48, 17);
            } else {
                GameMain.drawOutlinedText(g, "" + (int) bossScoreA, 160, 42 + 2, 16751929, 0, 17);
                GameMain.drawOutlinedText(g, "" + (int) bossScoreB, 160, 42 + 24 + 2, 16751929, 0, 17);
            }
        }
    }

    /**
     * Like readBattleInfo, but kinds 0 and 4 carry only the sizeBVal map id.
     */
    public void readBattleInfoShort(PacketRecord reader, DataInputStream stream) throws IOException {
        byte kind = stream.readByte();
        stream.readByte();
        eventTag = stream.readByte();
        switch (kind) {
            case 0:
                sizeBVal = stream.readShort();
                break;
            case 1:
                {
                    stream.readShort();
                    stream.readShort();
                    break;
                }
            case 2:
                manager.messagePanel.showText(reader.readString());
                break;
            case 3:
                manager.messagePanel.showText(reader.readString());
                break;
            case 4:
                {
                    sizeBVal = stream.readShort();
                    stream.readShort();
                    stream.readShort();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Stores a length-prefixed byte block read whole.
     */
    public void readBlob(DataInputStream stream) throws IOException {
        blobData = new byte[stream.readShort()];
        stream.readFully(blobData);
    }

    /**
     * Finds another player's pet by id among state-1 units, null when absent.
     */
    public Pet findPet(int id) {
        Pet pet;
        for (int i = 0; i < 1024; i++) {
            if (units[i].state == 1 && units[i].timer == id) {
                pet = (Pet) units[i];
                return pet;
            }
        }
        pet = null;
        return pet;
    }

    /**
     * Draws each decoration's tile-set frame at its map position plus the camera.
     */
    public void drawDecorations(Renderer g) {
        for (int i = 0; i < decorTable.rowCount; i++) {
            TileSet data = tileMap.tileSet;
            int tile = decorTable.getUnsignedByte((byte) 0, i);
            short decorX = decorTable.getShort((short) 2, i);
            int screenX = tileMap.cameraX + decorX;
            short decorY = decorTable.getShort((short) 3, i);
            data.drawFrame(g, tile, screenX, tileMap.cameraY + decorY, decorTable.getByte((byte) 1, i));
        }
    }

    /**
     * Like readBattleInfoShort, with kinds 1, 2 and 4 also carrying the battle map in currentMap.
     */
    public void readBattleMap(PacketRecord reader, DataInputStream stream) throws IOException {
        byte kind = stream.readByte();
        stream.readByte();
        eventTag = stream.readByte();
        switch (kind) {
            case 0:
                sizeBVal = stream.readShort();
                break;
            case 1:
                {
                    currentMap = stream.readInt();
                    reader.readString();
                    break;
                }
            case 2:
                {
                    currentMap = stream.readInt();
                    reader.readString();
                    manager.messagePanel.showText(reader.readString());
                    break;
                }
            case 3:
                manager.messagePanel.showText(reader.readString());
                break;
            case 4:
                {
                    sizeBVal = stream.readShort();
                    currentMap = stream.readInt();
                    reader.readString();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sets up the guild panel's reward list: one item id and one count byte per entry.
     */
    void readDigItems(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        String label = "dig item num" + (int) count;
        manager.guildPanel.rewardCount = count;
        manager.guildPanel.rewardKinds = new int[count];
        manager.guildPanel.rewardValues = new int[count];
        for (int i = 0; i < count; i++) {
            manager.guildPanel.rewardKinds[i] = stream.readInt();
            manager.guildPanel.rewardValues[i] = stream.readByte();
        }
    }

    /**
     * Checks what the player's new position triggers, in order: script areas, spawn actors, doors,
     * then pick spots. Returns true when one fired, and handleMove then undoes the step.
     */
    public boolean checkTriggers() {
        int following;
        // A player following a team leader (status set with a team active) triggers neither spawn
        // actors nor doors.
        if (playerPet.status != 0 && this.manager.worldPanel.activeIndex > 0) {
            following = 1;
        } else {
            following = 0;
        }
        int area = 0;
        int stillInside;
        while (true) {
            if (area >= areaTable.rowCount) {
                stillInside = 0;
                break;
            }
            // Areas never fire while walking a path, and lastSelectedPoint is kept as it was.
            if (pathBlocked) {
                stillInside = 0;
                break;
            }
            if (GameView.pointInRect(playerPet.posX, playerPet.posY, areaTable.getShort((short) 0, area), areaTable.getShort((short) 1, area),
                    areaTable.getShort((short) 2, area), areaTable.getShort((short) 3, area))) {
                short segment = segmentForArea(area);
                if (segment >= 0) {
                    selectedPoint = segment;
                    // Still inside the area already fired: nothing new, and lastSelectedPoint
                    // stays so it won't refire.
                    if (lastSelectedPoint == segment) {
                        stillInside = 1;
                        break;
                    }
                    lastSelectedPoint = segment;
                    return true;
                }
            }
            area++;
        }
        if (stillInside == 0 && !pathBlocked) {
            lastSelectedPoint = -1;
        }
        // A mounted player with bag slot 5 filled is blocked from actors and picks, as is a
        // follower.
        boolean blocked = !this.manager.worldPanel.bagA.slots[5].isZeroIndex() ? GameSync.mounted : false;
        if (following != 0) {
            blocked = true;
        }
        if (!interactionLocked && actorSlots != null && !blocked) {
            short index = 0;
            while (index < actorSlots.length) {
                // A spawn actor triggers when the player is inside the 32x32 box centred on it and
                // the actor is active.
                if (actorSlots[index] == null || actorSlots[index].state == 0 || !actorSlots[index].active
                        || !GameView.pointInRect(playerPet.posX, playerPet.posY, actorSlots[index].posX - 16, actorSlots[index].posY - 16, 32, 32)) {
                    index++;
                    continue;
                }
                interactionLocked = true;
                // In offline hosting the interact request is not sent, but interaction is still
                // locked.
                if (!offline) {
                    stopPath();
                    this.manager.sendPacketWithArg(GameSync.buildInteractRequest(actorSlots[index].state, actorSlots[index].timer), 27, 28);
                }
                lockInteraction();
                selectedPoint = -1;
                return true;
            }
        }
        int onDoor;
        if (following == 0) {
            onDoor = 0;
            for (short door = 0; door < doorTable.rowCount; door++) {
                if (GameView.pointInRect(playerPet.posX, playerPet.posY, doorTable.getShort((short) 4, door), doorTable.getShort((short) 5, door),
                        doorTable.getShort((short) 6, door), doorTable.getShort((short) 7, door))) {
                    byte doorId = doorTable.getByte((byte) 0, door);
                    // A closed door still counts as standing on a door, so pendingItemType is
                    // kept.
                    if (!isDoorOpen(doorId)) {
                        onDoor = 1;
                    } else {
                        if (pendingItemType != doorId) {
                            short destination = doorTable.getShort((short) 1, door);
                            // Maps 316 and 317 prompt with message 474 for destination 305 and the
                            // normal door prompt otherwise; other maps use message 543 when the
                            // destination is -1.
                            if (playerPet.mapId != 316 && playerPet.mapId != 317) {
                                if (destination == -1) {
                                    this.manager.messagePanel.show(543, null, 1, 1);
                                } else {
                                    this.manager.messagePanel.show(140, mapRegion(destination) + "|" + mapName(destination) + "|" + mapInfo(destination), 1, 1);
                                }
                            } else if (destination != 305) {
                                this.manager.messagePanel.show(140, mapRegion(destination) + "|" + mapName(destination) + "|" + mapInfo(destination), 1, 1);
                            } else {
                                this.manager.messagePanel.show(474, null, 1, 1);
                            }
                            // Stores the door id for the confirming keys in paint and for the
                            // no-repeat check above.
                            pendingCost = (short) doorTable.getByte((byte) 0, door);
                            pendingItemType = (short) doorId;
                            selectedPoint = -1;
                            return true;
                        }
                        onDoor = 1;
                    }
                }
            }
        } else {
            onDoor = 0;
        }
        // Off every door: the next door entered will prompt again.
        if (onDoor == 0) {
            pendingItemType = -1;
        }
        if (!blocked && !interactionLocked) {
            for (int pick = 0; pick < picks.rowCount; pick++) {
                int taskIndex = 0;
                while (true) {
                    if (taskIndex >= script.activeCount) {
                        taskIndex = -1;
                        break;
                    }
                    if (script.activeQuests[taskIndex].questId == picks.getShort((short) 2, pick)
                            && script.activeQuests[taskIndex].questStep == picks.getByte((byte) 3, pick)) {
                        break;
                    }
                    taskIndex++;
                }
                // A pick spot only counts while its quest step is active in mode 1 and its object
                // is on the map; the player must be inside the object's drawn box.
                if (taskIndex >= 0 && taskIndex < script.activeCount && script.activeQuests[taskIndex].mode == 1) {
                    short pickX = picks.getShort((short) 0, pick);
                    short pickY = picks.getShort((short) 1, pick);
                    int index = findUnitAt(pickX, pickY, 3);
                    if (index >= 0) {
                        int left = units[index].posX - units[index].leftExtent;
                        int top = units[index].posY - units[index].topExtent;
                        short right = units[index].rightExtent;
                        int width = units[index].leftExtent + right;
                        int height = units[index].bottomExtent + units[index].topExtent;
                        if (GameView.pointInRect(playerPet.posX, playerPet.posY, left, top, width, height)) {
                            GameMain game = this.manager;
                            PacketBuffer packet = new PacketBuffer(16869);
                            String xText = "pick x" + (int) pickX;
                            String yText = "pick y" + (int) pickY;
                            packet.writeShort(pickX);
                            packet.writeShort(pickY);
                            game.sendPacketToPanelAt(packet, 29, this, 0, 0);
                            lockInteraction();
                            selectedPoint = -1;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * On the siege map a position listed in unlock group g is visible only while bit g of
     * unlockMask is set; unlisted positions and other maps are always visible.
     */
    public boolean isUnlocked(int x, int y) {
        if (playerPet.mapId == siegeMapId) {
            for (int group = 0; group < groupSizes.length; group++) {
                for (int i = groupOffsets[group]; i < groupOffsets[group] + groupSizes[group]; i++) {
                    if (itemX[i] == x && itemY[i] == y) {
                        return (unlockMask & 1L << group) != 0L;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Name of a map from textTable, an empty string for unknown ids.
     */
    public String mapName(int mapId) {
        String name;
        for (int i = 0; i < wallIds.length; i++) {
            if (wallIds[i] == mapId) {
                name = textTable.get(i * 3 + 1);
                return name;
            }
        }
        name = "";
        return name;
    }

    /**
     * Ends the NPC or quest talk: the quest screen closes and the map takes input again, after the
     * same pause lockInteraction gives before the NPC under the avatar can be touched again.
     */
    public void advance() {
        manager.guildPanel.requestHide();
        lockInteraction();
    }

    /**
     * The team was left or disbanded: no member ids remain for the party icons and the followers.
     */
    public void clearParty() {
        manager.worldPanel.activeIndex = 0;
        manager.worldPanel.scoreTable.clearInt(0);
    }

    /**
     * Blocks spawn-actor and pick triggers for 100 updates.
     */
    public void lockInteraction() {
        interactionLocked = true;
        messageTicks = 100;
    }

    /**
     * Reads a guild-war event: the header sets eventTag, war state, side and scores; code values
     * 16 and up are the enemy side's events and the low 4 bits pick the event. Error replies only
     * handle the start of the cannon battle.
     */
    public void readGuildWar(PacketRecord reader, DataInputStream stream) throws IOException {
        if (!reader.isError()) {
            stream.readByte();
            eventTag = stream.readInt();
            byte warState = stream.readByte();
            team = stream.readByte();
            bossScoreA = stream.readShort();
            bossScoreB = stream.readShort();
            byte code = stream.readByte();
            int enemySide;
            if (code >= 16) {
                enemySide = 1;
            } else {
                enemySide = 0;
            }
            switch (code & 0xf) {
                case 0:
                    if (enemySide != 0) {
                        manager.messagePanel.show(456, null, 1, 0);
                    }
                    break;
                // Cannon captured: for the player's side the 22 s shot timer starts and the holder
                // is stored.
                case 1:
                    {
                        int holder = stream.readInt();
                        if (enemySide == 0) {
                            lastCannonTime = System.currentTimeMillis();
                            pendingFlag = true;
                            postSystemMessage("\u6211\u65b9\u5df2\u7ecf\u63a7\u5236\u70ae\u53f0\uff01");
                            pendingSlotIdx = holder;
                            break;
                        }
                        postSystemMessage("\u5bf9\u65b9\u5df2\u7ecf\u63a7\u5236\u70ae\u53f0\uff01");
                        break;
                    }
                // War started: map ids and elapsed seconds; bossDeadline is recomputed from them.
                case 2:
                    {
                        sizeBVal = stream.readShort();
                        sizeAVal = stream.readShort();
                        bossSeconds = stream.readInt();
                        battleStarted = true;
                        stream.readByte();
                        stream.readByte();
                        stream.readInt();
                        bossDeadline = System.currentTimeMillis() - bossSeconds * 1000;
                        break;
                    }
                // War result: ends the fight and posts the result lines to chat.
                case 3:
                    {
                        bossFight = false;
                        byte result = stream.readByte();
                        short fame = stream.readShort();
                        byte rank = stream.readByte();
                        int reward = stream.readInt();
                        if (result == 1) {
                            postSystemMessage("\u516c\u4f1a\u83b7\u5f97\u80dc\u5229\uff01\uff01");
                        } else {
                            postSystemMessage("");
                        }
                        postSystemMessage("\u83b7\u5f97\u516c\u4f1a\u58f0\u671b" + (int) fame);
                        postSystemMessage("" + (int) rank + "");
                        postSystemMessage("" + reward + "");
                        postSystemMessage("\u516c\u4f1a\u6218\u7ed3\u675f\u540e\u8bf7\u79bb\u5f00\u516c\u4f1a\u6218\u573a\u6240");
                        postSystemMessage("\u5426\u5219\u4f1a\u65e0\u6cd5\u53c2\u52a0\u4e0b\u6b21\u516c\u4f1a\u6218");
                        break;
                    }
                // Full war state: map ids, elapsed seconds, cannon holder, team sizes and guild
                // names; it rebuilds mapLabel and the team markers and decides whether the war is
                // running.
                case 4:
                    {
                        sizeBVal = stream.readShort();
                        sizeAVal = stream.readShort();
                        bossSeconds = stream.readInt();
                        pendingSlotIdx = stream.readInt();
                        pendingFlag = false;
                        if (pendingSlotIdx > 0) {
                            pendingFlag = true;
                            lastCannonTime = System.currentTimeMillis();
                        }
                        byte firstSize = stream.readByte();
                        byte secondSize = stream.readByte();
                        String firstName = reader.readString();
                        String secondName = reader.readString();
                        if (team == 0) {
                            mapLabel = secondName + "" + firstName + "|";
                        } else {
                            mapLabel = firstName + "" + secondName + "|";
                        }
                        spawnTeams(firstSize, secondSize);
                        bossDeadline = System.currentTimeMillis() - bossSeconds * 1000;
                        // War states 0 and 1 count as a running fight; negative elapsed seconds
                        // mean it has not started.
                        bossFight = warState == 0 || warState == 1;
                        if (bossSeconds < 0) {
                            battleStarted = false;
                            break;
                        }
                        if (bossFight) {
                            battleStarted = true;
                        }
                        break;
                    }
                case 5:
                    if (enemySide == 0) {
                        pendingFlag = false;
                        postSystemMessage("\u70ae\u53f0\u5931\u53bb\u63a7\u5236\uff01");
                    }
                    break;
                case 6:
                    {
                        stream.readShort();
                        break;
                    }
                case 7:
                    {
                        stream.readShort();
                        postSystemMessage(new StringBuilder().append(enemySide != 0 ? "" : "")
                                .append("").toString());
                        break;
                    }
                // Cannon hit: sparks go to side 0 or 1 depending on team parity and which side
                // fired.
                case 8:
                    {
                        short moraleLoss = stream.readShort();
                        if (team % 2 == 0) {
                            if (enemySide == 0) {
                                spawnSparks(0);
                            } else {
                                spawnSparks(1);
                            }
                        } else if (enemySide != 0) {
                            spawnSparks(0);
                        } else {
                            spawnSparks(1);
                        }
                        if (bossFight) {
                            if (enemySide != 0) {
                                postSystemMessage("\u70ae\u53f0\u653b\u51fb\uff01\u5bf9\u65b9\u58eb\u6c14\u964d\u4f4e" + (int) moraleLoss);
                                break;
                            }
                            postSystemMessage("" + (int) moraleLoss);
                        }
                        break;
                    }
                case 9:
                    {
                        stream.readShort();
                        postSystemMessage(new StringBuilder().append(enemySide != 0 ? "" : "")
                                .append("\u6ca1\u6709\u80c6\u91cf\u7b7e\u8ba2\u751f\u6b7b\u72b6\uff0c\u58eb\u6c14\u51cf\u5c11100")
                                .toString());
                        break;
                    }
                default:
                    break;
            }
        } else {
            // Error reply 3 with a positive battle id resets the battle HUD and joins that battle.
            switch (stream.readByte()) {
                case 3:
                    {
                        int battleId = stream.readInt();
                        if (battleId > 0) {
                            manager.chatPanel.resetBattleHud();
                            manager.sendPacketToPanelAt(GameSync.buildCommandRequest(battleId, (byte) 4), 62, manager.chatPanel, 0, 0);
                            postSystemMessage("\u5c55\u5f00\u593a\u70ae\u6218\uff01");
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Applies a mine change for the player's map; byte 0 means dug. Ignored while FightScene.busy.
     */
    void readMineToggle(DataInputStream stream) throws IOException {
        if (!FightScene.busy) {
            boolean dug = stream.readByte() == 0;
            short mapId = stream.readShort();
            short mineX = stream.readShort();
            short mineY = stream.readShort();
            if (playerPet.mapId == mapId) {
                setMine(mineX, mineY, dug);
            }
        }
    }

    /**
     * Region text of a map from textTable, an empty string for unknown ids.
     */
    public String mapRegion(int mapId) {
        String region;
        for (int i = 0; i < wallIds.length; i++) {
            if (wallIds[i] == mapId) {
                region = textTable.get(i * 3);
                return region;
            }
        }
        region = "";
        return region;
    }

    /**
     * Called once per update; clears interactionLocked when the count from lockInteraction reaches
     * 0.
     */
    public void tickInteraction() {
        messageTicks--;
        if (messageTicks <= 0) {
            interactionLocked = false;
        }
    }

    /**
     * Reads a camp-war event: results, single tower updates, full tower states and score updates;
     * error replies only handle the start of the tower battle.
     */
    public void readCampWar(PacketRecord reader, DataInputStream stream) throws IOException {
        if (!reader.isError()) {
            stream.readByte();
            stream.readByte();
            byte code = stream.readByte();
            stream.readByte();
            switch (code) {
                case 0:
                    {
                        byte result = stream.readByte();
                        short fame = stream.readShort();
                        byte rank = stream.readByte();
                        int reward = stream.readInt();
                        if (result != 0 && result != 1) {
                            postSystemMessage("");
                        } else {
                            postSystemMessage(new StringBuilder().append(result == 0 ? "" : "")
                                    .append("\u83b7\u5f97\u9635\u8425\u6218\u80dc\u5229\uff01").toString());
                        }
                        postSystemMessage("\u83b7\u5f97\u9635\u8425\u6218\u58f0\u671b" + (int) fame);
                        postSystemMessage("" + (int) rank + "");
                        postSystemMessage("" + reward + "");
                        break;
                    }
                case 1:
                    {
                        byte column = stream.readByte();
                        byte row = stream.readByte();
                        byte amount = stream.readByte();
                        byte count = stream.readByte();
                        byte owner = stream.readByte();
                        boolean captured = stream.readBoolean();
                        int tower;
                        // Tower index from column and row: column + row * 3, or 9 and 10 for a
                        // negative row with column 0 and any other column. Example: column 2, row
                        // 1 gives tower 5; indexes outside 0-10 are ignored.
                        if (row >= 0) {
                            tower = column + row * 3;
                        } else if (column == 0) {
                            tower = 9;
                        } else {
                            tower = 10;
                        }
                        if (tower < 0 || tower >= counts.length) {
                            break;
                        }
                        counts[tower] = count;
                        statusFlags[tower] = owner;
                        String towerName = mapName(statusIds[tower]);
                        if (captured) {
                            if (count == 0) {
                                postSystemMessage(towerName + "");
                                break;
                            }
                            postSystemMessage(new StringBuilder().append(towerName).append("")
                                    .append(owner == 0 ? "" : "")
                                    .append("").toString());
                            // A capture at the player's own tower by the player's side adds a
                            // bonus notice.
                            if (tower == currentIndex && owner == (playerPet.isSecondSide() ? 1 : 0)) {
                                postSystemMessage("\u4f9d\u6258\u54e8\u5854\u672c\u9635\u8425\u7269\u653b\u548c\u9b54\u653b\u63d0\u534750%!");
                            }
                            break;
                        }
                        postSystemMessage(towerName + "" + (int) amount);
                        break;
                    }
                // Full state: map id, count and owner for all 11 towers, then scores and bonuses.
                case 3:
                    {
                        stream.readShort();
                        stream.readShort();
                        for (int i = 0; i < 11; i++) {
                            statusIds[i] = stream.readShort();
                            counts[i] = stream.readByte();
                            statusFlags[i] = stream.readByte();
                        }
                        scoreA = stream.readInt();
                        scoreB = stream.readInt();
                        scoreC = stream.readInt();
                        scoreD = stream.readInt();
                        bonusA = stream.readByte();
                        bonusB = stream.readByte();
                        stream.readInt();
                        break;
                    }
                case 4:
                    {
                        stream.readShort();
                        stream.readShort();
                        for (int i = 0; i < 11; i++) {
                            statusIds[i] = stream.readShort();
                            counts[i] = stream.readByte();
                            statusFlags[i] = stream.readByte();
                        }
                        scoreA = stream.readInt();
                        scoreB = stream.readInt();
                        scoreC = stream.readInt();
                        scoreD = stream.readInt();
                        bonusA = stream.readByte();
                        bonusB = stream.readByte();
                        stream.readInt();
                        byte column = stream.readByte();
                        byte row = stream.readByte();
                        modeA = stream.readByte();
                        stream.readByte();
                        // Same index rule as a single tower update, storing the player's current
                        // tower.
                        currentIndex = row >= 0 ? column + row * 3 : column == 0 ? 9 : 10;
                        break;
                    }
                case 5:
                case 6:
                case 8:
                    {
                        stream.readByte();
                        stream.readByte();
                        stream.readByte();
                        break;
                    }
                // Code 7 asks to leave the map.
                case 7:
                    exitRequested = true;
                    break;
                case 9:
                    {
                        scoreA = stream.readInt();
                        scoreB = stream.readInt();
                        scoreC = stream.readInt();
                        scoreD = stream.readInt();
                        bonusA = stream.readByte();
                        bonusB = stream.readByte();
                        byte result = stream.readByte();
                        postSystemMessage(new StringBuilder().append("")
                                .append(result == 2 ? "" : "")
                                .append("").toString());
                        break;
                    }
                case 10:
                    scoreA = stream.readInt();
                    scoreB = stream.readInt();
                    scoreC = stream.readInt();
                    scoreD = stream.readInt();
                    bonusA = stream.readByte();
                    bonusB = stream.readByte();
                    break;
                default:
                    break;
            }
        } else {
            switch (stream.readByte()) {
                case 1:
                    {
                        int battleId = stream.readInt();
                        if (battleId > 0) {
                            manager.chatPanel.resetBattleHud();
                            manager.sendPacketToPanelAt(GameSync.buildCommandRequest(battleId, (byte) 4), 62, manager.chatPanel, 0, 0);
                            postSystemMessage("\u5c55\u5f00\u653b\u5854\u6218\uff01");
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Reads the sections the mask announces, in the order base stats (0x40), player stats (1),
     * quest status (0x20), which must match the stream.
     */
    public void readStatusUpdate(DataInputStream stream) throws IOException {
        int mask = stream.readInt();
        if ((mask & 0x40) == 64) {
            manager.worldPanel.readBase(stream);
        }
        if ((mask & 1) == 1) {
            playerPet.readStats(stream);
        }
        if ((mask & 0x20) == 32) {
            script.readQuestStatusBlock(stream);
        }
    }

    /**
     * Info text of a map from textTable, an empty string for unknown ids.
     */
    public String mapInfo(int mapId) {
        String info;
        for (int i = 0; i < wallIds.length; i++) {
            if (wallIds[i] == mapId) {
                info = textTable.get(i * 3 + 2);
                return info;
            }
        }
        info = "";
        return info;
    }

    /**
     * Per-frame update: steps the path, then either asks to leave the map or updates units, the
     * interaction lock, camera scrolling and panels, and shows the next pending or queued message.
     */
    public void update() {
        if (pathBlocked) {
            pathBlocked = stepAlongPath(playerPet);
        }
        // Leaving waits until the guild and shop panels are closed, and units are not updated
        // meanwhile.
        if (exitRequested) {
            if (!manager.guildPanel.isVisible() && !manager.shopPanel.isVisible()) {
                manager.softKeys.clear();
                requestTransfer(2, -2);
            }
        } else {
            for (int i = 1; i < 1024; i++) {
                if (units[i].state > 0) {
                    units[i].update();
                }
            }
            tickInteraction();
            // Camera scroll speed is 16, or the effect's parameter 29 (8 by default) while the
            // player has an active effect.
            short speed = 16;
            if (playerPet.hasActiveEffect()) {
                Piece.EMPTY.setType(playerPet.sprite.timer, 0);
                speed = Piece.EMPTY.getShortParam(29, (short) 8);
            }
            tileMap.updateScroll(playerPet.posX, playerPet.posY, speed);
            if (manager.guildPanel.active2 && isCurrent()) {
                manager.guildPanel.active2 = false;
                manager.guildPanel.initBuffers();
                manager.guildPanel.setPendingScene(50);
            } else if (isCurrent() && !FightScene.busy) {
                if (manager.messagePanel.pendingCount > 0) {
                    manager.messagePanel.nextPending();
                } else if (manager.messagePanel.queuedCount > 0) {
                    manager.messagePanel.nextQueued();
                }
            }
        }
    }

    /**
     * Command id 0 shows message 345; others show message 300 with the server's text and are kept
     * for the dialog answer keys.
     */
    public void readCommandResult(PacketRecord reader, DataInputStream stream) throws IOException {
        if (!reader.isError()) {
            lastCommand = stream.readInt();
            if (lastCommand != 0) {
                String text = reader.readString();
                manager.messagePanel.show(300, text, 1, 1);
            } else {
                manager.messagePanel.show(345, (String) null, 1, 0);
            }
        }
    }

    /**
     * Reads the pick result and base stats, then removes the picked object and shows the reward.
     */
    void readPickResult(DataInputStream stream) throws IOException {
        short pickX = stream.readShort();
        short pickY = stream.readShort();
        short itemId = stream.readShort();
        manager.worldPanel.readBase(stream);
        pickItem(pickX, pickY, itemId);
    }

    /**
     * Battle action packet 16692 with the current eventTag.
     */
    public PacketBuffer battleActionRequest(int action) {
        PacketBuffer packet = new PacketBuffer(16692);
        packet.writeInt(eventTag);
        packet.writeByte(action);
        return packet;
    }

    /**
     * Highest free slot, searching down from 1023; slot 0 is never returned, and -1 means all
     * slots are taken.
     */
    public short freeSlot() {
        short slot;
        for (slot = 1023; slot > 0; slot--) {
            if (units[slot].state == 0) {
                return slot;
            }
        }
        slot = -1;
        return slot;
    }

    /**
     * Reads the whole board when the leading byte is positive: owner, counter, flag, cell rows,
     * board pieces, bag and pending reward.
     */
    public void readBoard(PacketRecord reader, DataInputStream stream) throws IOException {
        if ((stream.readByte() > 0 ? 1 : 0) != 0) {
            eventOwner = stream.readInt();
            reader.readString();
            eventCount = stream.readInt();
            pendingBoolean = stream.readByte() > 0;
            byte rows = stream.readByte();
            rewardTable.allocate(rows);
            rewardTable.read(reader, stream);
            board.readSlotsSized(stream);
            manager.worldPanel.bagB.readSlotsSized(stream);
            pendingReward = stream.readInt();
        }
    }

    /**
     * Hides the spawn at the read position when the map id is the player's; ignored while
     * FightScene.busy.
     */
    public void readSpawnRemoval(DataInputStream stream) throws IOException {
        if (!FightScene.busy && stream.readShort() == playerPet.mapId) {
            setSpawn(-1, false, stream.readShort(), stream.readShort());
        }
    }

    /**
     * Cells below 100 replace one row and refresh that cell; otherwise the packet carries a bit
     * and a mask, and the bit is set in column 3 of every row when the mask has it, cleared when
     * not. Example: bit 4 with mask 0 ORs in 4 and subtracts it again.
     */
    public void readBoardUpdate(PacketRecord reader, DataInputStream stream) throws IOException {
        board.readSlotFlags(stream);
        byte cell = stream.readByte();
        if (cell < 100) {
            rewardTable.readRow(reader, stream, cell);
            updateBoardCell(cell);
        } else {
            int mask = stream.readInt();
            int bit = stream.readUnsignedByte();
            for (int i = 0; i < rewardTable.rowCount; i++) {
                int flags = rewardTable.getByte((byte) 3, i) | bit;
                if ((mask & bit) == 0) {
                    flags -= bit;
                }
                rewardTable.setByteValue((byte) 3, i, flags);
            }
        }
    }

    /**
     * Reads one entry per world-map point into the parallel point arrays.
     */
    public void readWorldPoints(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        portalKind = new short[count];
        portalParamA = new short[count];
        portalParamB = new short[count];
        pointX = new short[count];
        pointY = new short[count];
        pointFlagsA = new byte[count];
        pointFlagsB = new byte[count];
        pointDirs1 = new byte[count];
        pointDirs2 = new byte[count];
        pointDirs3 = new byte[count];
        for (int i = 0; i < count; i++) {
            portalKind[i] = stream.readShort();
            portalParamA[i] = stream.readShort();
            portalParamB[i] = stream.readShort();
            pointX[i] = stream.readShort();
            pointY[i] = stream.readShort();
            pointFlagsA[i] = stream.readByte();
            pointFlagsB[i] = stream.readByte();
            pointDirs1[i] = stream.readByte();
            pointDirs2[i] = stream.readByte();
            pointDirs3[i] = stream.readByte();
        }
    }

    /**
     * Map data request; same fixed leading byte and packet settings as transferRequest.
     */
    public PacketBuffer mapDataRequest() {
        PacketBuffer packet = new PacketBuffer(16854);
        packet.done = false;
        packet.flags = 60;
        packet.writeByte(9);
        return packet;
    }

    /**
     * Replaces one board row without refreshing its sprites.
     */
    public void readBoardRow(PacketRecord reader, DataInputStream stream) throws IOException {
        board.readSlotFlags(stream);
        byte cell = stream.readByte();
        rewardTable.readRow(reader, stream, cell);
    }

    /**
     * Builds the objects array for tileMapAlt: the read objects shifted by its origin, then 96
     * empty Sprites for tiles and markers added later.
     */
    public void readBoardObjects(DataInputStream stream) throws IOException {
        objects = null;
        short count = stream.readShort();
        objects = new Sprite[count + 96];
        for (int i = 0; i < count; i++, i = (short) i) {
            int objectType = stream.readUnsignedByte();
            byte flags = stream.readByte();
            short objectX = stream.readShort();
            short objectY = stream.readShort();
            BeamEffect object = new BeamEffect(this, (short) i, objectType, (byte) 3);
            object.posX = (short) (objectX - tileMapAlt.originPixelX);
            object.posY = (short) (objectY - tileMapAlt.originPixelY);
            object.spriteIndex = flags & 7;
            objects[i] = object;
        }
        for (int i = (short) count; i < count + 96; i++, i = (short) i) {
            objects[i] = new Sprite(this, (short) i);
        }
        // The 20 bytes after the objects are skipped unread.
        stream.skip(20L);
    }

    /**
     * On map 305 a door listed in blockedGroups opens only while that group's bit in unlockMask is
     * set; other doors and maps are always open.
     */
    public boolean isDoorOpen(int door) {
        if (playerPet.mapId == 305) {
            for (int i = 0; i < blockedGroups.length; i++) {
                if (blockedGroups[i] == door) {
                    return (unlockMask & 1L << i) != 0L;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Position packet with map id and coordinates.
     */
    public PacketBuffer positionRequest() {
        PacketBuffer packet = new PacketBuffer(16852);
        packet.writeShort(playerPet.mapId);
        packet.writeShort(playerPet.posX);
        packet.writeShort(playerPet.posY);
        return packet;
    }

    /**
     * Refreshes one board cell's tile and mark sprites from its rewardTable row; a cell without a
     * row only resets its tile to 1.
     */
    public void updateBoardCell(int cell) {
        int cellX = boardCoord(cell, true) - tileMapAlt.originPixelX;
        int cellY = boardCoord(cell, false) - tileMapAlt.originPixelY;
        if (cell >= rewardTable.rowCount) {
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].posX == cellX && objects[i].posY == cellY && objects[i].state == 3) {
                    objects[i].timer = 1;
                    return;
                }
            }
            return;
        }
        byte flags = rewardTable.getByte((byte) 3, cell);
        byte level = rewardTable.getByte((byte) 0, cell);
        byte markType = rewardTable.getByte((byte) 4, cell);
        byte size = rewardTable.getByte((byte) 1, cell);
        // The tile starts at 3 and, for a cell with level above 0, flags 2, 4 and 1 override it in
        // that order, so flag 1 wins.
        int tileId = (flags & 8) != 0 ? 3 : 3;
        if (level > 0) {
            if ((flags & 2) != 0) {
                tileId = 15;
            }
            if ((flags & 4) != 0) {
                tileId = 18;
            }
            if ((flags & 1) != 0) {
                tileId = 19;
            }
        }
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].posX == cellX && objects[i].posY == cellY && objects[i].state == 3) {
                objects[i].timer = tileId;
                break;
            }
        }
        int markOffset = level - 2;
        int occupied;
        if (level > 0) {
            occupied = 1;
        } else {
            occupied = 0;
        }
        // Mark types up to 4 get a mark: type 4 uses level - 2 plus a base of 28 for size up to 5
        // or 6 otherwise; flag 1 with type 3 uses frame 5. Example: type 4, size 3, level 4 gives
        // frame 30.
        if (markType <= 4) {
            int base = size <= 5 ? 28 : 6;
            int frame;
            if (markType == 4) {
                frame = markOffset + base;
            } else {
                frame = markType;
            }
            if ((flags & 1) != 0 && markType == 3) {
                frame = 5;
            }
            int markX = boardCoord(cell, true) - tileMapAlt.originPixelX;
            int markY = boardCoord(cell, false) + 4 - tileMapAlt.originPixelY;
            int i = 0;
            while (true) {
                if (i >= objects.length) {
                    // No existing mark at this cell: an occupied cell gets a new one in the
                    // highest free slot; an empty cell gets none.
                    if (occupied != 0) {
                        for (short slot = (short) (objects.length - 1); slot > 0; slot--) {
                            if (objects[slot].state == 0) {
                                MapActor marker = new MapActor(this, slot, 0, (byte) 11);
                                marker.posX = (short) markX;
                                marker.posY = (short) markY;
                                objects[slot] = marker;
                                objects[slot].visible = true;
                                ((MapActor) objects[slot]).phase = frame;
                                break;
                            }
                        }
                    }
                    break;
                }
                if (objects[i].posX == markX && objects[i].posY == markY && objects[i].state == 11) {
                    if (occupied == 0) {
                        objects[i].visible = false;
                        break;
                    }
                    objects[i].visible = true;
                    ((MapActor) objects[i]).phase = frame;
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Applies a board result: the counter changes by the delta, then a negative cell brings a
     * whole new table; otherwise the owner's cell has its level cleared, and another player's
     * positive change sets size 5.
     */
    public void readBoardResult(PacketRecord reader, DataInputStream stream) throws IOException {
        board.readSlotFlags(stream);
        int change = stream.readInt();
        eventCount = GameView.clamp(eventCount + change, minChange, maxChange);
        reader.readString();
        byte cell = stream.readByte();
        if (cell < 0) {
            byte rows = stream.readByte();
            rewardTable.allocate(rows);
            rewardTable.read(reader, stream);
        } else if (eventOwner != playerPet.timer) {
            if (change > 0) {
                rewardTable.setByteValue((byte) 1, cell, 5);
            }
        } else {
            rewardTable.setByteValue((byte) 0, cell, 0);
        }
    }

    /**
     * Reads unlock groups into flat position arrays. Example: sizes 2 and 3 give offsets 0 and 2,
     * five positions in all.
     */
    public void readUnlockGroups(DataInputStream stream) throws IOException {
        int groupCount = stream.readUnsignedByte();
        int itemCount = stream.readUnsignedByte();
        groupSizes = new byte[groupCount];
        blockedGroups = new byte[groupCount];
        groupOffsets = new short[groupCount];
        itemX = new short[itemCount];
        itemY = new short[itemCount];
        int offset = 0;
        for (int group = 0; group < groupCount; group++) {
            groupSizes[group] = stream.readByte();
            blockedGroups[group] = stream.readByte();
            groupOffsets[group] = (short) offset;
            int i = 0;
            while (i < groupSizes[group]) {
                itemX[offset] = stream.readShort();
                itemY[offset] = stream.readShort();
                i++;
                offset++;
                offset = (short) offset;
            }
        }
    }

    /**
     * Same layout as readBoard.
     */
    public void readBoardAgain(PacketRecord reader, DataInputStream stream) throws IOException {
        readBoard(reader, stream);
    }

    /**
     * Slot for a new pet: the lowest empty slot, or, when more than 32 pets are present, the slot
     * of the non-friend pet with the lowest petIndex, reset first.
     */
    int petSlot() {
        int petCount = 0;
        short emptySlot = -1;
        int oldest = Integer.MAX_VALUE;
        short oldestSlot = -1;
        for (short slot = 1023; slot > 0; slot--) {
            // Scanning downward, each empty slot overwrites the last, so the lowest one is kept.
            emptySlot = units[slot].state == 0 ? slot : emptySlot;
            if (units[slot].state == 1) {
                petCount++;
                if (!manager.guildPanel.isFriend(units[slot].timer) && ((Pet) units[slot]).petIndex < oldest) {
                    oldest = ((Pet) units[slot]).petIndex;
                    oldestSlot = slot;
                }
            }
        }
        if (petCount > 32) {
            units[oldestSlot].reset();
            emptySlot = oldestSlot;
        }
        return emptySlot;
    }

    /**
     * Enter request, queued after each map load.
     */
    public PacketBuffer enterRequest() {
        return new PacketBuffer(16848);
    }

    /**
     * Drops both the current path and any multi-map route.
     */
    public void stopPath() {
        pathBlocked = false;
        pathBlockedTarget = -1;
    }

    /**
     * Opens the world-map overview: loads its archive into tileMapAlt unless phase says it is
     * already there, then preselects the point whose region label matches the player's map.
     */
    public void openWorldMap() {
        if (phase != 1) {
            try {
                BinArchive pack = new BinArchive('n', 0, 0);
                tileMapAlt.load(pack.nextStream(), true);
                TileSet data = new TileSet(pack);
                tileMapAlt.tileSet = data;
                phase = 1;
                pack.close();
            } catch (Exception e) {}
            tileMapAlt.computeTileIds();
        }
        tileMapAlt.setView(0, 0);
        setPendingScene(3);
        String region = mapRegion(playerPet.mapId);
        for (int i = 0; i < pointX.length; i++) {
            if (labelTable.get(i * 2).equals(region)) {
                bossCount = i;
                break;
            }
        }
    }

    /**
     * Returns to the main map at its saved scroll position.
     */
    public void closeWorldMap() {
        tileMap.setView(tileMap.scrollTileX, tileMap.scrollTileY);
        setPendingScene(1);
    }

    /**
     * True when the player's map is one of the tower maps.
     */
    public boolean isTowerMap() {
        if (statusIds != null) {
            for (int i = 0; i < statusIds.length; i++) {
                if (playerPet.mapId == statusIds[i]) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Opens the reward board: loads its archive into tileMapAlt unless already loaded and places a
     * tile object on each of the 16 cells, then rebuilds the cell marks, the flag marker and the
     * reward message.
     */
    public void openBoard() {
        if (phase != 2) {
            try {
                BinArchive pack = new BinArchive('f', 0, 0);
                tileMapAlt.load(pack.nextStream(), true);
                TileSet data = new TileSet(pack);
                tileMapAlt.tileSet = data;
                phase = 2;
                pack.close();
                for (int cell = 0; cell < 16; cell++) {
                    int cellX = boardCoord(cell, true);
                    int cellY = boardCoord(cell, false);
                    short slot = (short) (objects.length - 1);
                    while (slot > 0) {
                        if (objects[slot].state != 0) {
                            slot--;
                            continue;
                        }
                        BeamEffect tile = new BeamEffect(this, slot, 1, (byte) 3);
                        tile.posX = (short) (cellX - tileMapAlt.originPixelX);
                        tile.posY = (short) (cellY - tileMapAlt.originPixelY);
                        tile.spriteIndex = 0;
                        objects[slot] = tile;
                        objects[slot].visible = true;
                        break;
                    }
                }
            } catch (Exception e) {}
            tileMapAlt.computeTileIds();
        }
        tileMapAlt.setView(224, 212);
        // Old marks (state 11) and the flag marker (state 5) are cleared so each cell gets exactly
        // one fresh mark below.
        for (short slot = (short) (objects.length - 1); slot > 0; slot--) {
            if (objects[slot].state == 11 || objects[slot].state == 5) {
                objects[slot].reset();
            }
        }
        // One hidden mark per cell, 4 px below the cell point, which updateBoardCell shows when
        // the cell is occupied.
        for (int cell = 0; cell < 16; cell++) {
            int cellX = boardCoord(cell, true);
            int markY = boardCoord(cell, false) + 4;
            short slot = (short) (objects.length - 1);
            while (slot > 0) {
                if (objects[slot].state != 0) {
                    slot--;
                    continue;
                }
                MapActor marker = new MapActor(this, slot, 0, (byte) 11);
                marker.posX = (short) (cellX - tileMapAlt.originPixelX);
                marker.posY = (short) (markY - tileMapAlt.originPixelY);
                objects[slot] = marker;
                objects[slot].visible = false;
                break;
            }
        }
        for (int cell = 0; cell < 16; cell++) {
            updateBoardCell(cell);
        }
        updateBoardMarker();
        setPendingScene(4);
        if (pendingReward > 0) {
            manager.messagePanel.show(502, "" + pendingReward, 1, 0);
        }
    }

    /**
     * Keeps the flag marker (state 5, timer 259) in step with pendingBoolean: removes it when the
     * flag is off and creates it at (295, 223) in the highest free slot when the flag is on and no
     * marker exists.
     */
    public void updateBoardMarker() {
        short slot = (short) (objects.length - 1);
        while (slot > 0) {
            if (objects[slot].state != 5 || objects[slot].timer != 259) {
                slot--;
                continue;
            }
            if (!pendingBoolean) {
                objects[slot].reset();
            }
            return;
        }
        if (pendingBoolean) {
            for (short free = (short) (objects.length - 1); free > 0; free--) {
                if (objects[free].state == 0) {
                    MapActor marker = new MapActor(this, free, 259, (byte) 5);
                    marker.posX = (short) (295 - tileMapAlt.originPixelX);
                    marker.posY = (short) (223 - tileMapAlt.originPixelY);
                    objects[free] = marker;
                    objects[free].visible = true;
                    ((MapActor) objects[free]).changeDirection(0);
                    return;
                }
            }
            return;
        }
    }
}
