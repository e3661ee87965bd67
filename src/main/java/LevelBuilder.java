/**
 * Generates each level on the shared static fields of GameCanvas, and keeps the depth-sorted draw
 * list, an 8x8 sub-cell collision grid, pickups, goals, hero stats, scripted camera steps,
 * messages and menu layouts. initLevel allocates the object arrays and calls resetLevel, which
 * sizes and clears the map, applies a fixed layout, carves rooms, trims the border, grows floor,
 * spawns monsters and places the player; initLevel then turns wall tiles into collision bits and
 * adds enemies, NPCs and interactives. Draw-list numbers encode their source: units below 100,
 * sprites as 100+slot, items from 400, interactives as 500+slot, anything else the player.
 */
public final class LevelBuilder {

    /**
     * Scale ratio for design pixel offsets, applied everywhere as n*scaleNum/scaleDen with the
     * multiply first: 4 becomes 12/2=6, 12 becomes 18, and 1 becomes 3/2=1 after integer division.
     * The fields are public and not final, so changing them rescales every offset and layout size
     * computed afterwards.
     */
    public static short scaleDen=2,scaleNum=3;

    /**
     * Appends a rectangle of room-grid cells with a room type to roomCells. carveRooms multiplies
     * the cell coordinates by 5 to get tiles, treats x2 and y2 as inclusive, and marks every cell
     * in the rectangle used so random rooms are not carved over it. Coordinates and type are
     * narrowed to short; within this file roomCellCount is reset only by initArrays.
     */
    public static void recordEntry(int x1, int y1, int x2, int y2 , int type){
        GameCanvas.roomCells[GameCanvas.roomCellCount][0]=(short)x1;
        GameCanvas.roomCells[GameCanvas.roomCellCount][1]=(short)y1;
        GameCanvas.roomCells[GameCanvas.roomCellCount][2]=(short)x2;
        GameCanvas.roomCells[GameCanvas.roomCellCount][3]=(short)y2;
        GameCanvas.roomCells[GameCanvas.roomCellCount][4]=(short)type;
        GameCanvas.roomCellCount++;
    }


    /**
     * Sets how many enemies of type index enemy initLevel spawns in normal mode, one
     * spawnRandomEnemy call each. The count is stored as a byte, so it must stay within 0..127;
     * placeLevelItems fills these counts per level after clearSpawnCounts zeroes them.
     */
    public static void setSpawnCount(int enemy , int cnt){
        GameCanvas.spawnCounts[enemy]=(byte)cnt;
    }
    /**
     * Stores a per-type value in spawnLimits, narrowed to a byte. placeLevelMonsters is the caller
     * here, and in each of its cases the values given sum to 100, so they form a percentage split
     * across enemy types.
     */
    public static void setSpawnLimit(int enemy , int cnt){
        GameCanvas.spawnLimits[enemy]=(byte)cnt;
    }
    
    /**
     * Zeroes the counts and limits of all 61 enemy type indexes, the same bound initLevel uses
     * when it walks spawnCounts, so both arrays need at least 61 elements. It runs before
     * placeLevelItems and placeLevelMonsters so that types a level does not mention stay at zero.
     */
    public static void clearSpawnCounts(){
        for(int i=0;i<61;i++){
            GameCanvas.spawnCounts[i]=0;
            GameCanvas.spawnLimits[i]=0;
        }
    }
    
    /**
     * Marks every tile from (x1,y1) to (x2,y2), both ends inclusive, as valid:
     * markRegion(2,2,13,5) marks 12 columns by 4 rows, 48 tiles. validCells is allocated by
     * resetLevel, so this only works after that allocation, which is why buildLevelLayout runs
     * inside resetLevel. Setting validMarked stops initLevel from falling back to the whole inner
     * map, and the flag is set even when x1>x2 or y1>y2 marks nothing.
     */
    public static void markRegion(int x1, int y1, int x2, int y2){
        for(int x=x1;x<=x2;x++){
            for(int y=y1;y<=y2;y++){
                GameCanvas.validCells[x][y]=1;
            }
        }
        GameCanvas.validMarked=true;
    }
    
    // sort key (vertical position) of an entry in the draw list
    public static int sortKey(short nr){
        int pos;
        // Units occupy draw numbers 0..99 and index units directly. Their key is the unit's y plus
        // the gap between its own sprite's foot offset and the player's, so units and the player
        // (keyed by playerY in the last branch) compare as if measured at the feet.
        if(nr>=0&&nr<100){
            int idx=nr;
            // Two 1-based lookups: units[idx][2] picks a row of charDefs, whose column 0 picks a
            // row of charTypes, whose column 0 is the sprite passed to getFootOffsetOf. A unit
            // with type 0 would index row -1, so only typed units belong in the list.
            byte spr=GameCanvas.charTypes[GameCanvas.charDefs[GameCanvas.units[idx][2]-1][0]-1][0];
            pos=GameCanvas.units[idx][1]+(GameLogic.getFootOffsetOf(spr)-GameLogic.spriteFootOffset());
            // Class 3 adds 4*3/2=6 to every unit key and to the player key below, so order among
            // units and the player is unchanged; only their order against sprites, items and
            // interactives shifts.
            if(GameCanvas.heroClass==3)pos+=4*scaleNum/scaleDen;
        }else if(nr>=100&&nr<350){
            // Sprites are numbered 100+slot, as every insertSorted caller adds 100 to the
            // createSprite result, and sprites has 200 rows, so real entries are 100..299. The key
            // starts at the sprite's y and is then adjusted per kind id; a smaller key places the
            // entry earlier in drawOrder.
            int idx=nr-100;
            pos=GameCanvas.sprites[idx][1];
            short id=GameCanvas.sprites[idx][2];
            // Kinds 100..109, as spawnRandom creates, and drops 500..798 move 12*3/2=18 earlier;
            // kind 501 moves a further 4*3/2=6, 24 in all.
            if (id >= 100 && id <= 109) pos-=12*scaleNum/scaleDen;
            if (id >= 500 && id < 799) {
                pos-=12*scaleNum/scaleDen;
                if(id==501)pos-=4*scaleNum/scaleDen;
            }
            // Fixed kinds: 91 from placeItem moves 3 later and 92, the first placeGate sprite,
            // 99*3/2=148 earlier; kinds 20..29 move 3 later and the gate markers 200..209 from
            // addRoomRecord 6 later.
            if (id == 91) pos+=2*scaleNum/scaleDen;
            if (id == 92) pos-=99*scaleNum/scaleDen;
            if (id == 93) pos-=0*scaleNum/scaleDen;
            if (id >= 20 && id <= 29) pos+=2*scaleNum/scaleDen;
            if (id >= 200 && id <= 209) pos+=4*scaleNum/scaleDen;
            // Monster kinds 160..199 find their move type through monsterTypeIndex[id-160]. Move
            // types 1 and 3 all drop 148 in the key; other move types get a per-kind tweak, for
            // example kind 170 moves 8*3/2=12 later and kind 161 moves 18 earlier.
            if (id >= 160 && id < 200) {
                int ty = GameCanvas.monsterMoveTypes[GameCanvas.monsterTypeIndex[id - 160]];
                if(ty!=3&&ty!=1){
                    if(id==170)pos+=8*scaleNum/scaleDen;
                    if(id==160)pos-=7*scaleNum/scaleDen;
                    if(id==171)pos+=1*scaleNum/scaleDen;
                    if(id==172)pos-=4*scaleNum/scaleDen;
                    if(id==173)pos-=8*scaleNum/scaleDen;
                    if(id==174)pos+=4*scaleNum/scaleDen;
                    if(id==175)pos+=9*scaleNum/scaleDen;
                    if(id==176)pos+=2*scaleNum/scaleDen;
                    if(id==177)pos-=7*scaleNum/scaleDen;
                    if(id==161)pos-=12*scaleNum/scaleDen;
                } else {
                    pos-=99*scaleNum/scaleDen;
                }
            }
        }else if(nr>=400&&nr<500){
            // Items are numbered 400+row and use column 2 of items as the key with no adjustment.
            pos=GameCanvas.items[nr-400][2];
        }else if(nr>=500&&nr<600){
            // Interactives are numbered 500+slot, as initLevel, placeNeutral and placeRandomItem
            // insert them; column 2 is the y that createUiSprite stored.
            int idx=nr-500;
            pos=GameCanvas.interactives[idx][2];
            // Kind 1, the figure that createUiSprite(1,...) makes, moves 49*3/2=73 earlier in the
            // order.
            if(GameCanvas.interactives[idx][0]==1){
                pos-=49*scaleNum/scaleDen;
            }
        }else{
            // Any other number, such as 350..399 or 600 and above, stands for the player and uses
            // playerY.
            pos=GameCanvas.playerY;
            if(GameCanvas.heroClass==3)pos+=4*scaleNum/scaleDen;
        }
        return pos;
    }
    
    /**
     * Keeps drawOrder sorted by sortKey, ascending. The new entry goes before the first entry
     * whose value is >= its own, so it lands ahead of equal values. drawOrder holds 200 entries,
     * and nothing here checks drawCount against that.
     */
    public static void insertSorted(short nr){
        // The new entry's key is computed once, but each existing entry's key is recomputed from
        // its live position during the scan, so the scan relies on the list still being sorted
        // under current positions; shiftItem restores that after something moves.
        int val=sortKey(nr);
        int pos=0;
        // Linear scan: pos follows one past each smaller key, and the first key not below val sets
        // pos=i and ends the loop by setting i to drawCount. With keys [10,20,30], val 20 gives
        // pos=1, val 35 runs to the end with pos=3, and an empty list leaves pos at 0.
        for(int i=0;i<GameCanvas.drawCount;i++){
            if(sortKey(GameCanvas.drawOrder[i])<val){
                pos=i+1;
            }else {pos=i;i=GameCanvas.drawCount;}
        }
        // The count grows first so the shift starts at the new last slot; each entry from pos
        // onward moves one to the right and slot pos is then free for nr. With [a,b,c] and pos=1
        // the list becomes [a,nr,b,c].
        GameCanvas.drawCount++;
        for(int i=GameCanvas.drawCount-1;i>pos;i--){
            GameCanvas.drawOrder[i]=GameCanvas.drawOrder[i-1];
        }
        GameCanvas.drawOrder[pos]=nr;
    }
    
    /**
     * Removes the first entry equal to nr and closes the gap by shifting later entries left;
     * setting i past drawCount ends the search after that one removal. If nr is absent nothing
     * changes, and a number stored twice loses only its first copy.
     */
    public static void removeItem(short nr){
        for(int i=0;i<GameCanvas.drawCount;i++){
            if(GameCanvas.drawOrder[i]==nr){
                GameCanvas.drawCount--;
                for(int j=i;j<GameCanvas.drawCount;j++){
                    GameCanvas.drawOrder[j]=GameCanvas.drawOrder[j+1];
                }
                i=GameCanvas.drawCount+1;
            }
        }
    }
    
    /**
     * Restores sorted order after one entry's key changed by bubbling it one step at a time: up
     * while its key is strictly less than the previous entry's, down while strictly greater than
     * the next entry's. Equal keys stop the move, so ties keep their current order. The scan for
     * pos keeps the last matching index and leaves pos at 0 when nr is not listed, so callers pass
     * an entry that is in drawOrder.
     */
    public static void shiftItem(short nr, boolean up){
        int pos=0;
        for(int i=0;i<GameCanvas.drawCount;i++){
            if(GameCanvas.drawOrder[i]==nr)  pos=i;
        }
        int key=0;
        short saveVal=0;
        key=sortKey(nr);
        // Example moving up: keys [5,9,12,7] with nr at index 3 and key 7; 7<12 swaps it to index
        // 2, 7<9 swaps it to index 1, 7<5 fails and setting i to 0 ends the loop, giving
        // [5,7,9,12].
        if(up&&pos>0){
            for(int i=pos;i>0;i--){
                if(key<sortKey(GameCanvas.drawOrder[i-1])){
                    saveVal=GameCanvas.drawOrder[i];
                    GameCanvas.drawOrder[i]=GameCanvas.drawOrder[i-1];
                    GameCanvas.drawOrder[i-1]=saveVal;
                }else{i=0;}
            }
        }else if(!up&&pos<GameCanvas.drawCount-1){
            // Moving down mirrors it, swapping forward while the key is greater than the next key
            // and setting i to drawCount-1 at the first key that is not.
            for(int i=pos;i<GameCanvas.drawCount-1;i++){
                if(key>sortKey(GameCanvas.drawOrder[i+1])){
                    saveVal=GameCanvas.drawOrder[i];
                    GameCanvas.drawOrder[i]=GameCanvas.drawOrder[i+1];
                    GameCanvas.drawOrder[i+1]=saveVal;
                }else{i=GameCanvas.drawCount-1;}
            }
        }
    }


    /**
     * Collision is checked against a grid of 8x8 sub-cells per tile. layers says which: 0
     * checks nothing and returns false, 1 checks layer 1 only, 2 checks layer 0 only, 3 checks
     * both and stops at the first hit.
     */
    public static boolean isBlocked(short cx, short cy, int layers){//0-none,1=layer 1,2=layer 0,3=both
        boolean block=false;

        if (layers!=0) {
            // sx and sy are one sub-cell's size times 10, so the in-tile offset times 10 divided
            // by them gives a sub-cell index 0..7 without losing the fraction. With tileWidth 24,
            // sx is 30, and cx=59 gives mx=2, remainder 11, xx=110/30=3.
            int sx = GameCanvas.tileWidth * 10 / 8;
            int sy = GameCanvas.tileHeight * 10 / 8;

            int mx = cx / GameCanvas.tileWidth;
            int my = cy / GameCanvas.tileHeight;
            int xx = (cx - mx * GameCanvas.tileWidth) * 10 / sx;
            int yy = (cy - my * GameCanvas.tileHeight) * 10 / sy;

            // Each tile column of collisionBits holds 8 rows per map tile, one byte per row whose
            // bits stand for the 8 sub-columns, so the row is my*8+yy; cy=37 with tileHeight 24
            // gives my=1, yy=130/30=4 and Y=12.
            int Y = my * 8 + yy;

            int rx = 0;

            // Points off the map count as open. A negative cy yields a negative Y and fails here,
            // while cx is tested directly because dividing a small negative cx truncates to column
            // 0.
            if (mx < GameCanvas.mapWidth && Y < GameCanvas.mapHeight * 8 && cx >= 0 && Y >= 0) {

                if (layers == 3 || layers == 2) {
                    // Stored bytes are offset by -128 (resetLevel fills every row with 0b10000000
                    // for an empty pattern), so adding 128 turns them back into 0..255. The
                    // sub-cell counts as blocked only when every bit of bitMasks[xx] is set in
                    // that value.
                    rx = GameCanvas.collisionBits[0][mx][Y] + 128;//sciana
                    if ((rx & GameCanvas.bitMasks[xx]) == GameCanvas.bitMasks[xx]) {
                        block = true;
                    }
                }
                // Layer 1 is read only when layer 0 did not already block, so layers=3 stops at
                // the first hit.
                if (block == false && (layers == 3 || layers == 1)) {
                    rx = GameCanvas.collisionBits[1][mx][Y] + 128;//sciana
                    if ((rx & GameCanvas.bitMasks[xx]) == GameCanvas.bitMasks[xx]) {
                        block = true;
                    }
                }
            }
        }
        return block;
    }

    /**
     * Turns wall tile codes on tile layer 0 into collision bits on collision layer 0, one
     * setTileBits box per wall piece in sub-cell coordinates 0..7, inclusive. Codes 1..8 are the
     * corners and edges written by drawRoomWalls and 13..20 the posts at each end of a door; door
     * interiors 9..12 and floor codes 40 and up get no box, so door gaps and floor test open in
     * isBlocked. It reads the final codes, so initLevel calls it only after resetLevel has carved
     * and trimmed the map.
     */
    public static void buildWalls(){
        boolean tab[][]=new boolean[8][8];

        for(int y=0;y<GameCanvas.mapHeight;y++){
            for(int x=0;x<GameCanvas.mapWidth;x++){
                byte val=GameCanvas.tiles[x][y][0];
                
                for(int a=0;a<8;a++){
                    for(int b=0;b<8;b++){
                        tab[a][b]=true;
                    }
                }
                // Code 1, the top-left corner, gets two overlapping boxes forming an L:
                // sub-columns 2..7 of rows 1..4 for the top arm and columns 2..5 of rows 2..7 for
                // the arm going down.
                if(val==1){//TL
                    setTileBits(x,y,2,1,7,4,0);
                    setTileBits(x,y,2,2,5,7,0);
                }
                if(val==2){//TR
                    setTileBits(x,y,0,1,5,4,0);
                    setTileBits(x,y,3,1,5,7,0);
                }
                if(val==3){
                    setTileBits(x,y,2,0,5,6,0);
                    setTileBits(x,y,2,2,7,6,0);
                }
                if(val==4){
                    setTileBits(x,y,0,2,5,6,0);
                    setTileBits(x,y,2,0,5,6,0);
                }
                if(val==5){//top
                    // Straight pieces block a band through the whole tile: the top edge all
                    // columns of rows 1..4, the bottom edge all columns of rows 2..6, and the side
                    // edges columns 3..5 or 2..5 over all rows.
                    setTileBits(x,y,0,1,7,4,0);
                }
                if(val==6){//right
                    setTileBits(x,y,3,0,5,7,0);
                }
                if(val==7){//bot
                    setTileBits(x,y,0,2,7,6,0);
                }
                if(val==8){//left
                    setTileBits(x,y,2,0,5,7,0);
                }
                //drzwi:
                if(val==13){//TL
                    // Door posts block only a stub of the wall: code 13 covers columns 0..3 of
                    // rows 1..4, the part of the top wall left of the gap, and 14 covers columns
                    // 5..7 on its right.
                    setTileBits(x,y,0,1,3,4,0);
                }
                if(val==14){//TR
                    setTileBits(x,y,5,1,7,4,0);
                }
                if(val==15){//right top
                    setTileBits(x,y,3,0,5,1,0);
                }
                if(val==16){//right bottom
                    setTileBits(x,y,3,6,5,7,0);
                }
                if(val==17){//BL
                    setTileBits(x,y,0,2,2,6,0);
                }
                if(val==18){//BR
                    setTileBits(x,y,6,2,7,6,0);
                }
                if(val==19){//left top
                    setTileBits(x,y,2,0,5,1,0);
                }
                if(val==20){//left bottom
                    setTileBits(x,y,2,6,5,7,0);
                }
            }
        }
    }
    
    /**
     * Merges a box of sub-cells into one tile's part of collisionBits: for each row ay..by of tile
     * (tileX,tileY) the masks of columns ax..bx are combined into one value and merged with the
     * row's existing bits. Rows are tileY*8+i, so ay and by must lie in 0..7 and layer must be 0
     * or 1.
     */
    public static void setTileBits(int tileX, int tileY, int ax, int ay, int bx, int by, int layer){
        for(int i=ay;i<=by;i++){
            int value=0;
            for(int j=ax;j<=bx;j++){
                // Adding the masks of columns ax..bx builds the row pattern in one value before it
                // is merged.
                value+=GameCanvas.bitMasks[j];
            }
            // The stored byte is the bit pattern minus 128: adding 128 recovers 0..255, the OR
            // merges the new bits, and subtracting 128 before the byte cast stores it back in the
            // same form. An empty row holds -128, so merging a pattern v stores v-128.
            int rx=value|(GameCanvas.collisionBits[layer][tileX][tileY*8+i]+128);
            rx-=128;
            GameCanvas.collisionBits[layer][tileX][tileY*8+i]=(byte)rx;
        }
    }

    
    /**
     * When a wall rectangle got no door at all, sets flag bit 32 on every tile of the rectangle
     * grown by one tile on each side, clipped to the map. Bit 32 keeps spawnMonsters, spawnRandom,
     * the player start and initLevel's NPC and interactive loops off those tiles, and
     * clearTileFlags leaves it in place. carveCorridor and carveWalls request doors on all four
     * sides, so doors is 0 only when every side failed drawRoomWalls's size or map-edge test.
     */
    public static void flagNeighbors(int x1, int y1, int x2, int y2, int doors){
        if(doors==0){
            for(int x=x1-1;x<=x2+1;x++){
                for(int y=y1-1;y<=y2+1;y++){
                    if(x>=0&&y>=0&&y<GameCanvas.mapHeight&&x<GameCanvas.mapWidth){
                        GameCanvas.tiles[x][y][1]|=32;//sasiadki
                    }
                }
            }
        }
    }

    /**
     * count is the base number. Each allowed monster type t spawns count*monsterDensity[t]/100 of
     * them, and monsterGroup selects one of three type ranges: 0..6, 7..11 or 12..18.
     */
    public static void spawnMonsters(int count){
        // ok marks which of the 19 monster types this level may use; a monsterGroup outside 0..2
        // leaves all of them false and spawns nothing.
        boolean ok[]=new boolean[19];
        for(int i=0;i<19;i++) ok[i]=false;
        
        if(GameCanvas.monsterGroup==0)for(int i=0;i<7;i++) ok[i]=true;
        if(GameCanvas.monsterGroup==1)for(int i=7;i<12;i++) ok[i]=true;
        if(GameCanvas.monsterGroup==2)for(int i=12;i<19;i++) ok[i]=true;

        int x,y;
        for(int t=0;t<19;t++)if(ok[t]){
            int failure=0;
            // A failed placement retries without counting. failure is per type and is never reset
            // by a success, so after 100 misses in total for a type, i is set to count. That ends
            // this type's loop whenever monsterDensity[t] is at most 100.
            for(int i=0;i<count*GameCanvas.monsterDensity[t]/100;i++){
                x=MainMidlet.randomInt(GameCanvas.mapWidth);
                y=MainMidlet.randomInt(GameCanvas.mapHeight);
                int id=GameCanvas.monsterIds[t];
                // A tile qualifies when neither flag bit 32 nor 64 is set (mask 96) and its
                // layer-0 code is empty (0) or a floor code 40..59, so walls, door pieces and
                // occupied tiles are skipped.
                if((GameCanvas.tiles[x][y][1]&96)==0 &&
                    (GameCanvas.tiles[x][y][0]==0 ||
                    (GameCanvas.tiles[x][y][0]>=40&&GameCanvas.tiles[x][y][0]<60))){

                    // Tile coordinates become the pixel of the tile's top-left corner, and
                    // createSprite then centres the image in the tile; total=true records the
                    // sprite in state 2.
                    int id2=createSprite(id,x*GameCanvas.tileWidth,y*GameCanvas.tileHeight,true);
                    if(id2>=0){
                        // Both bits keep later spawns off the tile, but clearTileFlags in
                        // initLevel clears bit 64 afterwards, while bit 32 stays for the NPC and
                        // interactive loops that test for 32 and above.
                        if(GameCanvas.monsterMoveTypes[t]==0||GameCanvas.monsterMoveTypes[t]==1) GameCanvas.tiles[x][y][1]|=32; //blokowanie poola
                        else GameCanvas.tiles[x][y][1]|=64;//nie blokuje
                        // Sprites enter the draw list as 100+slot, matching the range that sortKey
                        // decodes.
                        insertSorted((short)(id2+100));
                    }
                }else {
                    i--;
                    failure++;
                    if(failure>99)i=count;
                }
            }
        }
    }

    /**
     * Trims wall pieces on the outermost rows and columns so no wall faces out of the map.
     * Straight edges running along a border are cleared; a corner on a border becomes the edge
     * that continues inward, or is cleared when it also sits on the perpendicular border; last,
     * any code 9..25 left on the border is cleared. Codes are compared after masking with 63,
     * their low six bits.
     */
    public static void fixBorders(){
        for(int y=0;y<GameCanvas.mapHeight;y++){
            for(int x=0;x<GameCanvas.mapWidth;x++){
                // On the top and bottom rows the horizontal edges 5 and 7 go, and on the first and
                // last columns the vertical edges 6 and 8 go.
                if(y==0)      if((GameCanvas.tiles[x][y][0]&63)==5||(GameCanvas.tiles[x][y][0]&63)==7)  GameCanvas.tiles[x][y][0]=0;
                if(y==GameCanvas.mapHeight-1)  if((GameCanvas.tiles[x][y][0]&63)==5||(GameCanvas.tiles[x][y][0]&63)==7)  GameCanvas.tiles[x][y][0]=0;
                if(x==0)      if((GameCanvas.tiles[x][y][0]&63)==6||(GameCanvas.tiles[x][y][0]&63)==8)  GameCanvas.tiles[x][y][0]=0;
                if(x==GameCanvas.mapWidth-1)  if((GameCanvas.tiles[x][y][0]&63)==6||(GameCanvas.tiles[x][y][0]&63)==8)  GameCanvas.tiles[x][y][0]=0;

                // Example: a room drawn from row 0 puts its top-left corner 1 on the top row; away
                // from the side borders it becomes a left edge 8, so the room's side wall
                // continues down without a roof, and in a map corner it is cleared.
                if(y==0)      if((GameCanvas.tiles[x][y][0]&63)==1||(GameCanvas.tiles[x][y][0]&63)==1){
                    if(x>0&&x<GameCanvas.mapWidth-1) GameCanvas.tiles[x][y][0]=8; else GameCanvas.tiles[x][y][0]=0;
                }
                if(y==0)      if((GameCanvas.tiles[x][y][0]&63)==2||(GameCanvas.tiles[x][y][0]&63)==2){
                    if(x>0&&x<GameCanvas.mapWidth-1) GameCanvas.tiles[x][y][0]=6; else GameCanvas.tiles[x][y][0]=0;
                }
                if(y==GameCanvas.mapHeight-1)      if((GameCanvas.tiles[x][y][0]&63)==3||(GameCanvas.tiles[x][y][0]&63)==3){
                    if(x>0&&x<GameCanvas.mapWidth-1) GameCanvas.tiles[x][y][0]=8; else GameCanvas.tiles[x][y][0]=0;
                }
                if(y==GameCanvas.mapHeight-1)      if((GameCanvas.tiles[x][y][0]&63)==4||(GameCanvas.tiles[x][y][0]&63)==4){
                    if(x>0&&x<GameCanvas.mapWidth-1) GameCanvas.tiles[x][y][0]=6; else GameCanvas.tiles[x][y][0]=0;
                }

                // On the left column the corners 1 and 3 turn into the top and bottom edges 5 and
                // 7, and on the right column 2 and 4 do the same, so a room cut by a side border
                // keeps its horizontal walls.
                if(x==0)      if((GameCanvas.tiles[x][y][0]&63)==1||(GameCanvas.tiles[x][y][0]&63)==1){
                    if(y>0&&y<GameCanvas.mapHeight-1) GameCanvas.tiles[x][y][0]=5; else GameCanvas.tiles[x][y][0]=0;
                }
                if(x==0)      if((GameCanvas.tiles[x][y][0]&63)==3||(GameCanvas.tiles[x][y][0]&63)==3){
                    if(y>0&&y<GameCanvas.mapHeight-1) GameCanvas.tiles[x][y][0]=7; else GameCanvas.tiles[x][y][0]=0;
                }
                if(x==GameCanvas.mapWidth-1)  if((GameCanvas.tiles[x][y][0]&63)==2||(GameCanvas.tiles[x][y][0]&63)==2){
                    if(y>0&&y<GameCanvas.mapHeight-1) GameCanvas.tiles[x][y][0]=5; else GameCanvas.tiles[x][y][0]=0;
                }
                if(x==GameCanvas.mapWidth-1)  if((GameCanvas.tiles[x][y][0]&63)==4||(GameCanvas.tiles[x][y][0]&63)==4){
                    if(y>0&&y<GameCanvas.mapHeight-1) GameCanvas.tiles[x][y][0]=7; else GameCanvas.tiles[x][y][0]=0;
                }


                // Codes 9..25 include the door interiors and posts from drawRoomWalls; this runs
                // after the corner conversions, whose results 5..8 lie outside the range and stay.
                if(x==0||y==0||x==GameCanvas.mapWidth-1||y==GameCanvas.mapHeight-1){
                    if(GameCanvas.tiles[x][y][0]>=9&&GameCanvas.tiles[x][y][0]<=25) GameCanvas.tiles[x][y][0]=0;//walls
                }

            }

        }
    }

    /**
     * Sets up a fresh level. The object arrays are allocated before resetLevel because the layout,
     * gate records and monster spawning inside it already call createSprite, createUiSprite and
     * insertSorted; new arrays also start zeroed, so every sprite and interactive slot reads as
     * free.
     */
    public static void initLevel() {
        GameCanvas.units =
                new short[110][25];//0-x,1-y,2-type
        GameCanvas.drawOrder = new short[200];//kolejnosc rysowania

        GameCanvas.regions =
                new byte[15][4];//regions : x,y,x2,y2
        GameCanvas.gates = new byte[10][8];//GATES
        GameCanvas.sprites = new short[200][5];
        GameCanvas.items = new short[50][19];
        GameCanvas.interactives = new short[100][10];//nieboraki
        GameCanvas.gateEffects = new short[10][5];

        resetLevel(GameCanvas.levelNumber);

        // Collision bits come from the final tile codes, so this waits until resetLevel has carved
        // rooms and trimmed the border.
        buildWalls();
        // Keeps flag bit 32 and clears bits 64 and 128, dropping the bit-64 markers left by
        // resetLevel's placements before the remaining spawns.
        clearTileFlags();
        // Normal levels take fixed enemy counts from placeLevelItems(itemSet) and the type split
        // from placeLevelMonsters(monsterSet); sudden mode zeroes only the counts and lets
        // GameCanvas place its NPCs and interactives.
        if (!GameCanvas.suddenMode) {
            clearSpawnCounts();
            placeLevelItems(GameCanvas.itemSet);
            placeLevelMonsters(GameCanvas.monsterSet);
        } else {
            for (int r = 0; r < 61; r++) {
                GameCanvas.spawnCounts[r] = 0;
            }
            GameCanvas.spawnNpcs(GameCanvas.npcTotal);
            GameCanvas.spawnInteractives(GameCanvas.interactiveTotal);
        }

        if (!GameCanvas.suddenMode) {
            //random npcs:
            for (int i = 0; i < GameCanvas.npcTotal-GameCanvas.npcSpawned; i++) {
                int x = MainMidlet.randomInt(GameCanvas.mapWidth - 4) + 2;
                int y = MainMidlet.randomInt(GameCanvas.mapHeight - 4) + 2;
                while ((GameCanvas.tiles[x][y][0] != 0 && (GameCanvas.tiles[x][y][0] < 40 || GameCanvas.tiles[x][y][0] >= 60)) || GameCanvas.tiles[x][y][1] >= 32) {
                    x = MainMidlet.randomInt(GameCanvas.mapWidth - 4) + 2;
                    y = MainMidlet.randomInt(GameCanvas.mapHeight - 4) + 2;
                }
                // Kind 1 is the NPC kind in createUiSprite; the slot enters the draw list as
                // 500+slot and its tile gets bit 32 so later placements skip it.
                int id = createUiSprite(1, x * GameCanvas.tileWidth, y * GameCanvas.tileHeight);
                if (id >= 0) {
                    GameCanvas.tiles[x][y][1] |= 32;
                    insertSorted((short)(500 + id));
                }
            }

            //REST:
            for (int i = 0; i < GameCanvas.interactiveTotal-GameCanvas.interactiveSpawned; i++) {
                int x = MainMidlet.randomInt(GameCanvas.mapWidth-4)+2;
                int y = MainMidlet.randomInt(GameCanvas.mapHeight-4)+2;
                while ((GameCanvas.tiles[x][y][0] != 0 && (GameCanvas.tiles[x][y][0]<40||GameCanvas.tiles[x][y][0]>=60))||GameCanvas.tiles[x][y][1]>= 32 ){
                   x = MainMidlet.randomInt(GameCanvas.mapWidth-4)+2;
                   y = MainMidlet.randomInt(GameCanvas.mapHeight-4)+2;
                }
                // Interactives get a random kind 10+randomInt(7), meant for createUiSprite's
                // 10..16 branch that sizes them and gives them a collision footprint.
                int id=createUiSprite(10+MainMidlet.randomInt(7),x*GameCanvas.tileWidth,y*GameCanvas.tileHeight);
                if(id>=0){
                    GameCanvas.tiles[x][y][1]|=32;
                    insertSorted((short)(500+id));
                }
            }
        }

        // Fallbacks when the layout set nothing: every tile except the outer ring becomes valid,
        // and one region over the same area is recorded.
        if (!GameCanvas.validMarked) {
            markRegion(1, 1, GameCanvas.mapWidth - 2, GameCanvas.mapHeight - 2);
        }
        if (GameCanvas.regionCount == 0) {
            addRect(1, 1, GameCanvas.mapWidth - 2, GameCanvas.mapHeight - 2);
        }

        if (!GameCanvas.suddenMode) {
            // Spawns the fixed enemy counts, one spawnRandomEnemy call per unit of spawnCounts
            // across all 61 types.
            for (int i = 0; i < 61; i++) {
                for (int a = 0; a < GameCanvas.spawnCounts[i]; a++) {
                    GameLogic.spawnRandomEnemy(i);
                }
            }
        }
        if (GameCanvas.suddenMode) {
            // Sudden mode makes unitCount/2 attempts, 20 with the 40 that resetLevel sets, each
            // with a type chosen by pickWeightedIndex; only attempts that succeed are counted.
            for (int a = 0; a < GameCanvas.unitCount / 2; a++) {
                if (GameLogic.spawnRandomEnemy(GameLogic.pickWeightedIndex())) {
                    GameCanvas.spawnedEnemies++;
                }
            }
        }
    }

    /**
     * Splits the map into a grid of 5x5-tile cells and fills every cell with some room. Cells
     * listed by recordEntry are applied first and the start cell is reserved; then random blocks
     * of cw by ch cells are placed on free cells, with sizes shrinking over time, until the used
     * count reaches the grid size. furnitureStrong and roomStrong are the start cell's column and
     * row, and attemptStrong is the roll a shrink has to beat.
     */
    public static void carveRooms(int maxcellsH, int maxcellsV, int attemptStrong, int furnitureStrong, int roomStrong) {
        int cw = maxcellsH;//max room size
        int ch = maxcellsV;
        int freeCells = 0;

        boolean cellUsed[][] = new boolean[maxcellsH][maxcellsV];
        for (int i = 0; i < maxcellsH; i++) {
            for (int j = 0; j < maxcellsV; j++) {
                cellUsed[i][j] = false;
            }
        }

        //pre-carved out cells and other shapes:
        for (int i = 0; i < GameCanvas.roomCellCount; i++) {
            // Cell coordinates become tiles, with cell x spanning tiles x*5..x*5+4: a record of
            // cell (1,2) to (1,2) gives tiles 5..9 by 10..14.
            int x = GameCanvas.roomCells[i][0] * 5;
            int y = GameCanvas.roomCells[i][1] * 5;
            int x2 = GameCanvas.roomCells[i][2] * 5 + 4;
            int y2 = GameCanvas.roomCells[i][3] * 5 + 4;
            int type = GameCanvas.roomCells[i][4];
            // Record types 0, 1 and 5 reach emptyHook and get no walls, 2 and 3 get one walled
            // room with doors, and 4 nested rings of walls.
            if (type == 0) {
                emptyHook(x, y, x2, y2);
            }
            if (type == 1) {
                emptyHook(x, y, x2, y2);
            }
            if (type == 2) {
                carveCorridor(x, y, x2, y2, false);
            }
            if (type == 3) {
                carveCorridor(x, y, x2, y2, false);
            }
            if (type == 4) {
                carveWalls(x, y, x2, y2);
            }
            if (type == 5) {
                emptyHook(x, y, x2, y2);
            }

            // Each recorded cell is marked used and counted toward the total that ends the loop
            // below.
            for (int x1 = GameCanvas.roomCells[i][0]; x1 <= GameCanvas.roomCells[i][2]; x1++) {
                for (int y1 = GameCanvas.roomCells[i][1]; y1 <= GameCanvas.roomCells[i][3]; y1++) {
                    cellUsed[x1][y1] = true;
                    freeCells++;
                }
            }
        }
        // The start cell is counted once and otherwise left alone, so no random room is carved
        // over the player's start.
        if(!cellUsed[furnitureStrong][roomStrong]){
            cellUsed[furnitureStrong][roomStrong] = true;
            freeCells++;
        }

        // The first block is one cell smaller than the grid in a random direction, so no single
        // room fills the whole grid; on a 3x3 grid it starts as 2x3 or 3x2.
        if (MainMidlet.randomInt(2) == 0) {
            cw--;
        } else {
            ch--;
        }

        // Clamps for a grid only one cell wide or high: the side that would reach 0 is held at 1
        // and the other side shrinks instead.
        if (cw < 1) {
            cw = 1;
            ch--;
        }
        if (ch < 1) {
            ch = 1;
            cw--;
        }

        // Ends when the used count equals the number of cells. Sizes only shrink, down to 1x1, and
        // 1x1 blocks can still be accepted by types 0, 1 and 2, so the last free cells get filled
        // one at a time.
        while (freeCells < maxcellsH * maxcellsV) {
            // A roll above attemptStrong shrinks the longer side by one, or a random side when
            // both are equal, so a higher attemptStrong keeps large rooms longer; both sides are
            // then held at 1 or more.
            if (MainMidlet.randomInt(100)>attemptStrong) {
                if (cw < ch) {
                    ch--;
                } else {
                    if (cw > ch) {
                        cw--;
                    } else {
                        if (MainMidlet.randomInt(2) == 0) {
                            cw--;
                        } else {
                            ch--;
                        }
                    }
                }
                if (cw < 1) {
                    cw = 1;
                }
                if (ch < 1) {
                    ch = 1;
                }
            }

            if(maxcellsH-cw>=0&&maxcellsV-ch>=0){
                // The block's top-left cell is drawn so that the whole cw by ch block stays inside
                // the grid.
                int x = MainMidlet.randomInt(maxcellsH - cw + 1);
                int y = MainMidlet.randomInt(maxcellsV - ch + 1);

                int allow = 1;
                // Rejects the block if any of its cells is used. On a hit, adding 5 to both
                // counters leaves the scan early on small grids; allow is already 0 either way.
                for (int x1 = x; x1 < x + cw; x1++) for (int y1 = y; y1 < y + ch; y1++) {
                    if (cellUsed[x1][y1]) {
                        allow = 0;
                        x1 += 5;
                        y1 += 5;
                    }
                }
                if (allow == 1) {
                    allow = 0;
                    // A room type 0..4 and a difficulty are rolled independently. chance below
                    // hardRoomWeight means hard, the next mediumRoomWeight values mean medium and
                    // the rest easy: with weights 20, 0 and 10, chance 0..19 is hard and 20..29
                    // easy.
                    int type = MainMidlet.randomInt(5);

                    int chance = MainMidlet.randomInt(GameCanvas.hardRoomWeight + GameCanvas.mediumRoomWeight + GameCanvas.easyRoomWeight);
                    int hard = 0;
                    int med = 0;
                    int easy = 0;
                    if (chance < GameCanvas.hardRoomWeight) hard = 1;
                    if (chance >= GameCanvas.hardRoomWeight && chance < GameCanvas.hardRoomWeight + GameCanvas.mediumRoomWeight) med = 1;
                    if (chance >= GameCanvas.hardRoomWeight + GameCanvas.mediumRoomWeight) easy = 1;

                    // Each type accepts only some difficulties and sizes: type 0 easy 1x1 rooms,
                    // type 1 any medium room, type 2 hard rooms up to 2x2, type 3 hard or medium
                    // rooms of at least 2x2, type 4 hard rooms of at least 2x2. A rejected block
                    // leaves its cells free for a later pass.
                    if (type == 0 && easy != 0 && cw == 1 && ch == 1) allow = 1;
                    if (type == 1 && med != 0) allow = 1;
                    if (type == 2 && hard != 0 && cw <= 2 && ch <= 2) allow = 1;
                    if (type == 3 && (hard != 0 || med != 0) && cw >= 2 && ch >= 2) allow = 1;
                    if (type == 4 && hard != 0 && cw >= 2 && ch >= 2) allow = 1;

                    if (allow != 0) {
                        for (int x1 = x; x1 < x + cw; x1++) for (int y1 = y; y1 < y + ch; y1++) {
                            cellUsed[x1][y1] = true;
                            freeCells++;
                        }

                        // Tile bounds of the block, inclusive: x=1 and cw=2 give tiles 5..14.
                        int x2 = x * 5;
                        int y2 = y * 5;
                        int x3 = x * 5 + cw * 5 - 1;
                        int y3 = y * 5 + ch * 5 - 1;
                        if (type == 0) emptyHook(x2, y2, x3, y3);
                        if (type == 1) emptyHook(x2, y2, x3, y3);
                        if (type == 2) carveCorridor(x2, y2, x3, y3, true);
                        if (type == 3) carveCorridor(x2, y2, x3, y3, true);
                        if (type == 4) carveWalls(x2, y2, x3, y3);
                    }
                }
            }
        }
    }

    /**
     * Has an empty body, so record types 0, 1 and 5 and random room types 0 and 1 claim their
     * cells in carveRooms but draw nothing, leaving open ground.
     */
    public static void emptyHook(int ax, int ay, int bx, int by) {
    }

    /**
     * Draws one walled room with doors requested on all four sides inside the tile rectangle. Each
     * side not on the map edge moves in by one tile, which leaves a gap between neighbouring
     * rooms; with xtra the sides are also pulled in at random, and the loop repeats that pull
     * until the room is at least 2 tiles and at least half the spanned size in each direction.
     */
    public static void carveCorridor(int ax, int ay, int bx, int by, boolean xtra) {
        int x = 0;
        int x2 = 0;
        int y = 0;
        int y2 = 0;
        if (ax > 0) {
            ax++;
        }
        if (bx < GameCanvas.mapWidth - 1) {
            bx--;
        }
        if (ay > 0) {
            ay++;
        }
        if (by < GameCanvas.mapHeight - 1) {
            by--;
        }

        int passH = 0;
        int passV = 0;
        // Without xtra every pass gives the same size, so the loop ends on its first pass once the
        // span is 2 or more. Example: tiles 5..9 shrink to 6..8, span 2 against (8-6)/2=1, so the
        // room is drawn at once.
        while (passH < 2 || passH < (bx - ax) / 2 || passV < 2 || passV < (by - ay) / 2) {
            x = ax;
            y = ay;
            x2 = bx;
            y2 = by;

            if (xtra == true) {
                x += MainMidlet.randomInt(bx - ax) / 2;
                y += MainMidlet.randomInt(by - ay) / 2;
                x2 -= MainMidlet.randomInt(bx - ax) / 2;
                y2 -= MainMidlet.randomInt(by - ay) / 2;
            }
            passH = x2 - x;
            passV = y2 - y;
        }
        drawRoomWalls(x, y, x2, y2, true, true, true, true);

    }

    /**
     * Draws concentric walled rectangles inside the tile rectangle, each with doors requested on
     * every side, stepping in two tiles per ring while both spans are at least 3. For tiles 5..14
     * it draws rings at 6..13 (span 7) and 8..11 (span 3), and 10..9 ends the loop.
     */
    public static void carveWalls(int ax, int ay, int bx, int by) {
        int x = ax;
        int y = ay;
        int x2 = bx;
        int y2 = by;
        if (ax >= 0) {
            x = ax + 1;
        }
        if (bx <= GameCanvas.mapWidth - 1) {
            x2 = bx - 1;
        }
        if (ay >= 0) {
            y = ay + 1;
        }
        if (by <= GameCanvas.mapHeight - 1) {
            y2 = by - 1;
        }

        int passH = x2 - x;
        int passV = y2 - y;
        while (passH >= 3 && passV >= 3) {
            drawRoomWalls(x, y, x2, y2, true, true, true, true);

            x += 2;
            x2 -= 2;
            y += 2;
            y2 -= 2;
            passH = x2 - x;
            passV = y2 - y;
        }

    }

    /**
     * Writes a rectangular wall outline into tile layer 0 and cuts doors. The codes are 1
     * top-left, 2 top-right, 3 bottom-left, 4 bottom-right, 5 top edge, 7 bottom edge, 8 left edge
     * and 6 right edge, which buildWalls later turns into collision boxes. A requested door is cut
     * only when its side is not on the map's outer edge and is more than two tiles long; doors
     * records the sides actually cut and goes to flagNeighbors.
     */
    public static void drawRoomWalls(int ax, int ay, int bx, int by, boolean doorT, boolean doorB, boolean doorL, boolean doorR) {
        int doors = 0;
        //corners and walls:
        for (int y = ay; y <= by; y++) {
            if (y==ay){
                GameCanvas.tiles[ax][y][0]=1;
                GameCanvas.tiles[bx][y][0]=2;
                for (int x = ax + 1; x <= bx - 1; x++) {
                    GameCanvas.tiles[x][y][0]=5;
                }
            }else if (y == by) {
                GameCanvas.tiles[ax][y][0] = 3;
                GameCanvas.tiles[bx][y][0] = 4;
                for (int x = ax + 1; x <= bx - 1; x++) {
                    GameCanvas.tiles[x][y][0] = 7;
                }
            }else{//edges only
                GameCanvas.tiles[ax][y][0] = 8;
                GameCanvas.tiles[bx][y][0] = 6;
            }
        }
        //draw doors:
        int r = 0;
        // r packs the requested sides as bits: 1 top, 2 bottom, 4 left, 8 right.
        if (doorT == true) {
            r++;
        }
        if (doorB == true) {
            r += 2;
        }
        if (doorL == true) {
            r += 4;
        }
        if (doorR == true) {
            r += 8;
        }

        // A top door is a gap of v tiles starting v2 tiles from the corner, with code 13 at its
        // left end, 9 between and 14 at its right end. Example ax=6, bx=13: if v comes out as 2
        // and v2 as 1, v2 becomes 2 and tiles 8, 9 and 10 get 13, 9 and 14. v2 is at least 1 after
        // the increment, so the gap never starts on the corner tile.
        if ((r & 1) == 1 && ay > 0 && bx - ax > 2) {
            int v = MainMidlet.randomInt(bx - ax - 4);
            if (v < 1 && bx - ax >= 1) {
                v = 1;
            }
            int v2 = MainMidlet.randomInt(bx - ax - v - 3);
            if (v2 < 0) {
                v2 = 0;
            }
            v2++;
            GameCanvas.tiles[ax + v2][ay][0]=13;
            for (int x = ax + v2 + 1; x <= ax + v2 + v - 1; x++) {
                GameCanvas.tiles[x][ay][0]=9;
            }
            GameCanvas.tiles[ax + v2+v][ay][0]=14;
            doors|=1;
        }
        // The bottom door uses the same sizing with codes 17, 11 and 18.
        if ((r & 2) == 2 && by < GameCanvas.mapHeight - 1 && bx - ax > 2) {
            int v = MainMidlet.randomInt(bx - ax - 4);
            if (v < 1 && bx - ax >= 1) {
                v = 1;
            }
            int v2 = MainMidlet.randomInt(bx - ax - v - 3);
            if (v2 < 0) {
                v2 = 0;
            }
            v2++;
            GameCanvas.tiles[ax + v2][by][0]=17;
            for (int x = ax + v2 + 1; x <= ax + v2 + v - 1; x++) {
                GameCanvas.tiles[x][by][0]=11;
            }
            GameCanvas.tiles[ax + v2+v][by][0]=18;
            doors|=2;
        }
        // Side doors run down the walls with offsets measured from ay: 19, 12 and 20 on the left,
        // 15, 10 and 16 on the right.
        if ((r & 4) == 4 && ax > 0 && by - ay > 2) {
            int v = MainMidlet.randomInt(by - ay - 4);
            if (v < 1 && by - ay > 1) {
                v = 1;
            }
            int v2 = MainMidlet.randomInt(by - ay - v - 3);
            if (v2 < 0) {
                v2 = 0;
            }
            v2++;
            GameCanvas.tiles[ax][ay + v2][0]=19;
            for (int y = ay + v2 + 1; y <= ay + v2 + v - 1; y++) {
                GameCanvas.tiles[ax][y][0]=12;
            }
            GameCanvas.tiles[ax][ay + v2+v][0]=20;
            doors|=4;
        }
        if ((r & 8) == 8 && bx < GameCanvas.mapWidth - 1 && by - ay > 2) {
            int v = MainMidlet.randomInt(by - ay - 4);
            if (v < 1 && by - ay >= 2) {
                v = 1;
            }
            int v2 = MainMidlet.randomInt(by - ay - v - 4);
            if (v2 < 0) {
                v2 = 0;
            }
            v2++;
            GameCanvas.tiles[bx][ay + v2][0]=15;
            for (int y = ay + v2 + 1; y <= ay + v2 + v - 1; y++) {
                GameCanvas.tiles[bx][y][0]=10;
            }
            GameCanvas.tiles[bx][ay + v2+v][0]=16;
            doors|=8;
        }
        // Only a wall without any door protects its surroundings; see flagNeighbors.
        flagNeighbors(ax, ay, bx, by, doors);
    }

    /**
     * Grows patches of floor (code 40) over empty tiles. First maxsetup seeds are placed: each
     * starts at a random tile and walks forward row by row, wrapping at the map end, for at most
     * mapWidth+mapHeight steps until it finds an empty tile that isFloorCandidate accepts. Then
     * bound passes let each floor tile claim one random neighbour; resetLevel uses 10 seeds and 3
     * passes, and assignTileTypes picks the final floor codes.
     */
    public static void growFloor(int maxsetup, int bound) {
        int cx = 0;
        int cy = 0;
        int trials = GameCanvas.mapWidth + GameCanvas.mapHeight;

        for (int setup = 0; setup < maxsetup; setup++) {//setup
            int x = MainMidlet.randomInt(GameCanvas.mapWidth);
            int y = MainMidlet.randomInt(GameCanvas.mapHeight);
            // Setting i to trials ends the walk at the first accepted tile; a walk that finds none
            // places no seed.
            for (int i = 0; i < trials; i++) {
                if (GameCanvas.isFloorCandidate(x, y) && GameCanvas.tiles[x][y][0] == 0) {
                    i = trials;
                    GameCanvas.tiles[x][y][0] = 40;
                } else {
                    x++;
                    if (x == GameCanvas.mapWidth) {
                        x = 0;
                        y++;
                        if (y == GameCanvas.mapHeight) {
                            y = 0;
                        }
                    }
                }
            }
        }

        // Each pass is two sweeps: the first only marks chosen neighbours with flag bit 64, the
        // second turns marked empty tiles into 40 and clears the mark. Splitting it keeps tiles
        // grown in this pass from growing further until the next one.
        for (int passes = 0; passes < bound; passes++) {

            //inner rooms grow
            for (int x = 0; x < GameCanvas.mapWidth; x++) {
                for (int y = 0; y < GameCanvas.mapHeight; y++) {
                    if (GameCanvas.tiles[x][y][0] == 40) {
                        // Direction roll: values 0..3 and 8..11 give the four straight moves, two
                        // values each, and 4..7 give diagonals, so each straight direction is
                        // twice as likely as a diagonal one.
                        int vs = MainMidlet.randomInt(12);
                        if (vs == 0 || vs == 8) {
                            cx = 1;
                            cy = 0;
                        }
                        if (vs == 1 || vs == 9) {
                            cx = -1;
                            cy = 0;
                        }
                        if (vs == 2 || vs == 10) {
                            cx = 0;
                            cy = 1;
                        }
                        if (vs == 3 || vs == 11) {
                            cx = 0;
                            cy = -1;
                        }
                        if (vs == 4) {
                            cx = 1;
                            cy = 1;
                        }
                        if (vs == 5) {
                            cx = -1;
                            cy = 1;
                        }
                        if (vs == 6) {
                            cx = -1;
                            cy = 1;
                        }
                        if (vs == 7) {
                            cx = 1;
                            cy = -1;
                        }

                        // A step that would leave the map is reflected by flipping that component,
                        // so edge tiles grow inward.
                        if ((x + cx >= GameCanvas.mapWidth || x + cx < 0)) {
                            cx *= -1;
                        }
                        if ((y + cy >= GameCanvas.mapHeight || y + cy < 0)) {
                            cy *= -1;
                        }
                        // The neighbour is marked only if it is an empty candidate not yet marked,
                        // so a tile chosen by two floor tiles in one pass is converted once.
                        if (GameCanvas.isFloorCandidate(x + cx, y + cy) && GameCanvas.tiles[x + cx][y + cy][0] == 0
                                && (GameCanvas.tiles[x + cx][y + cy][1] & 64) == 0) {
                            GameCanvas.tiles[x + cx][y + cy][1] |= 64;
                        }
                    }
                }
            }
            for (int x = 0; x < GameCanvas.mapWidth; x++) {
                for (int y = 0; y < GameCanvas.mapHeight; y++) {
                    if ((GameCanvas.tiles[x][y][1] & 64) == 64 && GameCanvas.tiles[x][y][0] == 0) {
                        GameCanvas.tiles[x][y][1] -= 64;
                        GameCanvas.tiles[x][y][0] = 40;
                    }
                }
            }
        }

        assignTileTypes();
    }

    /**
     * Picks a floor variant for each tile from its neighbours. The 8-bit mask from neighbourMask
     * is reduced to four side flags, each set by three of its bits; they form an index n+2e+4w+8s
     * into floorTiles, and any value above -1 becomes tile code 40 plus that value, whatever the
     * tile held before. Then each tile still at plain 40 becomes 55 when randomInt(2) returns 0.
     */
    public static void assignTileTypes() {
        for (int x = 0; x < GameCanvas.mapWidth; x++) {
            for (int y = 0; y < GameCanvas.mapHeight; y++) {
                short iz = GameCanvas.neighbourMask(x, y);

                boolean n = false;
                boolean e = false;
                boolean s = false;
                boolean w = false;
                // Bits 1, 2, 4 and 8 each feed two sides and bits 16, 32, 64 and 128 one side
                // each. Example: a mask of 4 sets n and w, so lay is 1+4=5; a mask of 16|32 sets e
                // and s, so lay is 2+8=10.
                if ((iz & 4) == 4 || (iz & 128) == 128 || (iz & 1) == 1) {
                    n = true;
                }
                if ((iz & 1) == 1 || (iz & 16) == 16 || (iz & 8) == 8) {
                    e = true;
                }
                if ((iz & 8) == 8 || (iz & 32) == 32 || (iz & 2) == 2) {
                    s = true;
                }
                if ((iz & 2) == 2 || (iz & 64) == 64 || (iz & 4) == 4) {
                    w = true;
                }
                int lay = 0;
                if (n) {
                    lay++;
                }
                if (e) {
                    lay += 2;
                }
                if (w) {
                    lay += 4;
                }
                if (s) {
                    lay += 8;
                }
                byte tile = GameCanvas.floorTiles[lay];
                if (tile > -1) {
                    GameCanvas.tiles[x][y][0] = (byte)(40 + tile);
                }
            }
        }

        for (int x = 0; x < GameCanvas.mapWidth; x++) {
            for (int y = 0; y < GameCanvas.mapHeight; y++) {
                if (GameCanvas.tiles[x][y][0] == 40 && MainMidlet.randomInt(2) == 0) {
                    GameCanvas.tiles[x][y][0] = 40 + 15;
                }
            }
        }
    }

    /**
     * Clears flag bits 64 and 128 on every tile and keeps bits 1..32. Bit 64 is set by growFloor's
     * pending cells, placed objects, some monsters and the player's start; bit 32 by
     * flagNeighbors, the other monsters, NPCs and interactives. resetLevel clears before building
     * and initLevel again after building.
     */
    public static void clearTileFlags() {
        for (int x = 0; x < GameCanvas.mapWidth; x++) {
            for (int y = 0; y < GameCanvas.mapHeight; y++) {
                GameCanvas.tiles[x][y][1] = (byte)(GameCanvas.tiles[x][y][1] & 63);//clear
            }
        }
    }

    /**
     * Appends one region rectangle in tiles and bumps regionCount; the values are stored as bytes,
     * regions has 15 rows, and resetLevel sets regionCount back to 0 for each level.
     */
    public static void addRect(int ax, int ay, int bx, int by) {
        GameCanvas.regions[GameCanvas.regionCount][0] = (byte)ax;
        GameCanvas.regions[GameCanvas.regionCount][1] = (byte)ay;
        GameCanvas.regions[GameCanvas.regionCount][2] = (byte)bx;
        GameCanvas.regions[GameCanvas.regionCount][3] = (byte)by;
        GameCanvas.regionCount++;
    }

    /**
     * Places an NPC (interactive kind 1) at a tile, flags the tile with bit 64 and adds the slot
     * to the draw list as 500+slot. npcSpawned counts only successful placements, and initLevel
     * places npcTotal minus that number at random afterwards.
     */
    public static void placeNeutral(int x, int y) {
        int id = createUiSprite(1, x * GameCanvas.tileWidth, y * GameCanvas.tileHeight);
        if (id >= 0) {
            GameCanvas.tiles[x][y][1] |= 64;
            insertSorted((short)(500 + id));
            GameCanvas.npcSpawned++;
        }
    }

    /**
     * Same as placeNeutral for an interactive of kind 10+enc; enc 0..6 lands in createUiSprite's
     * 10..16 branch, which also blocks the footprint in collision layer 0, and interactiveSpawned
     * lowers initLevel's random interactive count.
     */
    public static void placeRandomItem(int x, int y, int enc) {
        int id = createUiSprite(10 + enc, x * GameCanvas.tileWidth, y * GameCanvas.tileHeight);
        if (id >= 0) {
            GameCanvas.tiles[x][y][1] |= 64;
            insertSorted((short)(500 + id));
            GameCanvas.interactiveSpawned++;
        }
    }

    /**
     * Records a gate area in gates and puts a marker sprite of kind 200+gate index at the area's
     * middle tile. cnt is split into two bytes, cnt%100 and cnt/100, so values up to 12799 fit:
     * 5000 gives 0 and 50, 10000 gives 0 and 100. Column 7 starts at 1, and resetLevel counts live
     * gates after the layout has recorded them.
     */
    public static void addRoomRecord(int ax, int ay, int bx, int by, int cnt, int mode) {
        GameCanvas.gates[GameCanvas.gateCount][0] = (byte)ax;
        GameCanvas.gates[GameCanvas.gateCount][1] = (byte)ay;
        GameCanvas.gates[GameCanvas.gateCount][2] = (byte)bx;
        GameCanvas.gates[GameCanvas.gateCount][3] = (byte)by;
        GameCanvas.gates[GameCanvas.gateCount][4] = (byte)mode;
        GameCanvas.gates[GameCanvas.gateCount][5] = (byte)(cnt % 100);
        GameCanvas.gates[GameCanvas.gateCount][6] = (byte)(cnt / 100);
        GameCanvas.gates[GameCanvas.gateCount][7] = 1;
        // The centre uses integer division on tile numbers, so (5+10)/2 puts the marker on tile 7.
        // createSprite handles kinds 200..210 and sortKey 200..209, which matches the 10 rows of
        // gates.
        int id2 = createSprite(200 + GameCanvas.gateCount, (ax + bx) / 2 * GameCanvas.tileWidth, (ay + by) / 2 * GameCanvas.tileHeight, true);
        if (id2 >= 0) insertSorted((short)(100 + id2));
        GameCanvas.gateCount++;
    }

    public static void emptyInit() {
    }

    /**
     * Checks the win condition of the current goalType against the level counters. Types 1 and 2
     * need killCount, 4 and 5 specialKills, and 15 skeletonKills to reach goalCount; the timed
     * types 7, 10, 11, 12 and 13 are met once surviveTimer reaches 0; 6 and 14 need exactly one
     * special kill; 8 needs any live gate and 9 every recorded gate alive. Other goal types return
     * false.
     */
    public static boolean isGoalMet(int val) {
        boolean result = false;

        if (GameCanvas.goalType == 1 && GameCanvas.killCount >= GameCanvas.goalCount) result = true;
        if (GameCanvas.goalType == 2 && GameCanvas.killCount >= GameCanvas.goalCount) result = true;
        if (GameCanvas.goalType == 4 && GameCanvas.specialKills >= GameCanvas.goalCount) result = true;
        if (GameCanvas.goalType == 5 && GameCanvas.specialKills >= GameCanvas.goalCount) result = true;
        if (GameCanvas.goalType == 15 && GameCanvas.skeletonKills >= GameCanvas.goalCount) result = true;

        if ((GameCanvas.goalType == 11 || GameCanvas.goalType == 12 || GameCanvas.goalType == 13 || GameCanvas.goalType == 10 || GameCanvas.goalType == 7) && GameCanvas.surviveTimer <= 0) {
            result = true;
        }

        if ((GameCanvas.goalType == 6 || GameCanvas.goalType == 14) && GameCanvas.specialKills == 1) {
            result = true;
        }

        if (GameCanvas.goalType == 8 && GameCanvas.gatesAlive > 0) {
            result = true;
        }
        if (GameCanvas.goalType == 9 && GameCanvas.gatesAlive >= GameCanvas.gateCount) {
            result = true;
        }

        return result;
    }

    /**
     * Loss checks: type 10 fails when no gate is alive, and types 7 and 14 fail only when
     * escapedCount goes above goalCount, so with goalCount 3 the fourth escape loses. Other types
     * return false, and types 7 and 10 are also timed goals in isGoalMet, so both checks can be
     * true at once.
     */
    public static boolean isFailed(int val) {
        boolean result = false;

        if (GameCanvas.goalType == 10 && GameCanvas.gatesAlive < 1) {
            result = true;
        }

        if (GameCanvas.goalType == 7 || GameCanvas.goalType == 14) {
            if (GameCanvas.escapedCount > GameCanvas.goalCount){
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the map and counters for a level. Sudden mode fixes a 15x15 map and its parameters;
     * otherwise map size, weights and totals are used as already set. Then the tile, validity and
     * collision arrays are allocated, the layout, rooms, border trim and floor growth run in that
     * order, monsters are spawned, goal timers set, and the player is placed on a free tile of the
     * start cell.
     */
    public static void resetLevel(int level) {
        GameCanvas.gamePhase = 1;
        GameCanvas.killCount = 0;
        GameCanvas.specialKills = 0;
        GameCanvas.skeletonKills = 0;
        GameCanvas.regionCount = 0;
        GameCanvas.gateCount = 0;
        GameCanvas.gatesAlive = 0;
        GameCanvas.roundHits = 0;
        GameCanvas.roundMisses = 0;
        GameCanvas.roundDamage = 0;
        GameCanvas.escapedCount = 0;
        GameCanvas.bestTime = 999999;
        GameCanvas.spawnedEnemies = 0;
        GameCanvas.tickCounter = 0;
        GameCanvas.timeLimit = (600) * GameCanvas.fps;
        GameCanvas.dropChance = GameCanvas.constants[113];

        GameCanvas.validMarked = false;
        
        if(GameCanvas.suddenMode){
        
        GameCanvas.mapWidth = 15;
        GameCanvas.mapHeight = 15;
        // startRoom 5 is cell (1,1) in the row*4+column packing used below, tiles 5..9 both ways,
        // the middle of the 3x3 grid a 15x15 map gives.
        GameCanvas.startRoom = 5;

        // With the medium weight at 0 no roll comes out medium, so room type 1, which needs one,
        // is never accepted in sudden mode.
        GameCanvas.hardRoomWeight=(byte)(MainMidlet.randomInt(40)+5);
        GameCanvas.mediumRoomWeight=0;
        GameCanvas.easyRoomWeight=(byte)(MainMidlet.randomInt(15)+5);
        GameCanvas.npcDelay=0;
        GameCanvas.spawnInterval=(short)(45*GameCanvas.fps);
        GameCanvas.npcValue=50;
        GameCanvas.interactiveValue=10;
        
        GameCanvas.npcTotal=0;
        GameCanvas.npcSpawned=0;
        GameCanvas.enemyTotal=0;
        GameCanvas.enemySpawned=0;
        GameCanvas.trapTotal=0;
        GameCanvas.weaponTotal=0;
        GameCanvas.reloadTotal=0;
        GameCanvas.interactiveTotal=0;
        GameCanvas.interactiveSpawned=0;
        GameCanvas.schematicTotal=0;
            // All four upgrade slots count as filled, so findFreeSlot returns -1 until something
            // clears them.
            for (int i = 0; i < 4; i++) {
                GameCanvas.slotFilled[i] = true;
            }
            GameCanvas.tier=1;

            GameCanvas.unitCount=40;
            GameCanvas.backgroundImage=189;
            GameCanvas.screenMode = 0;
            GameCanvas.backgroundOverlay=191;
            if(GameCanvas.stageIndex==GameCanvas.stageCount-1) GameCanvas.backgroundImage=190;
        }

        GameCanvas.levelFlags = 0;
        GameCanvas.markedCount = 0;
        // Outside sudden mode spawnInterval keeps whatever value it already had.
        GameCanvas.spawnCountdown = GameCanvas.spawnInterval;


        // Layer 0 of tiles holds the tile code and layer 1 the flag bits; collisionBits has 8 rows
        // per map row in each column, matching isBlocked and setTileBits.
        GameCanvas.tiles = new byte[GameCanvas.mapWidth][GameCanvas.mapHeight][2];
        GameCanvas.validCells = new byte[GameCanvas.mapWidth][GameCanvas.mapHeight];
        GameCanvas.collisionBits = new byte[2][GameCanvas.mapWidth][GameCanvas.mapHeight*8];
        
        // Every row starts at -128, the stored form of an empty pattern, because the collision
        // code adds 128 on reading; a plain 0 would read as 128, one bit set.
        for(int y=0;y<GameCanvas.mapHeight*8;y++)for(int x=0;x<GameCanvas.mapWidth;x++){
            GameCanvas.collisionBits[0][x][y]=(byte)0b10000000;
            GameCanvas.collisionBits[1][x][y]=(byte)0b10000000;
        }
        // The draw list is emptied before buildLevelLayout and spawnMonsters insert their sprites.
        GameCanvas.drawCount = 0;

        for (int y = 0; y < GameCanvas.mapHeight; y++) {
            for (int x = 0; x < GameCanvas.mapWidth; x++) {
                GameCanvas.tiles[x][y][0] = 0;
            }
        }

        clearTileFlags();


        // Sudden mode always uses layout 0, a single inner region with no fixed objects.
        if(GameCanvas.suddenMode){
        buildLevelLayout(0);
        }else{
        buildLevelLayout(level);
        }

        // The room grid is the map size divided by 5, 3x3 for a 15x15 map, and the start cell is
        // column startRoom%4, row startRoom/4.
        carveRooms((short)(GameCanvas.mapWidth / 5), (short)(GameCanvas.mapHeight / 5), GameCanvas.roomShrinkChance, GameCanvas.startRoom % 4, GameCanvas.startRoom / 4);
        fixBorders();

        growFloor(10,3);

        // Base monster count is (mapWidth*mapHeight/10+2) halved: a 15x15 map gives 225/10=22,
        // plus 2 is 24, times 50/100 is 12, which spawnMonsters then scales per type by
        // monsterDensity.
        spawnMonsters((GameCanvas.mapWidth * GameCanvas.mapHeight / 10+2) * 50/100);
        GameCanvas.levelTime=30000;
        if(GameCanvas.suddenMode){
           GameCanvas.goalType=11;
           GameCanvas.goalTarget=36;
           GameCanvas.goalModeAlt = 0;
           GameCanvas.goalParamAlt = 0;

           // Enemy levels step by 10 per stage: stage 0 spans 1..10 and stage 2 spans 21..30,
           // while the last stage doubles goalTarget and raises the top by another 10.
           GameCanvas.minEnemyLevel=1+(GameCanvas.stageIndex*10);
           GameCanvas.maxEnemyLevel=10+(GameCanvas.stageIndex*10);
           if(GameCanvas.stageIndex==GameCanvas.stageCount-1){
                GameCanvas.goalTarget*=2;
                GameCanvas.maxEnemyLevel+=10;
            }
            // Sudden-mode time is goalTarget*50: 36 gives 1800, and 3600 on the last stage.
            GameCanvas.suddenTime=GameCanvas.goalTarget*50;
            GameCanvas.levelTime=(short)GameCanvas.suddenTime;
            GameCanvas.enemyLevel=GameCanvas.minEnemyLevel;
            GameCanvas.enemyLevelMin=(short)GameCanvas.enemyLevel;
            GameCanvas.enemyLevelCurrent=(short)GameCanvas.enemyLevel;
            GameCanvas.suddenScore=0;
        }
        //SET MAIN STARTING PLAYER VALUES:
        int x = ((GameCanvas.startRoom % 4) * 5) + MainMidlet.randomInt(5);
        int y = ((GameCanvas.startRoom / 4) * 5) + MainMidlet.randomInt(5);
        while ((GameCanvas.tiles[x][y][0] > 0 && (GameCanvas.tiles[x][y][0] < 40)) 
                || GameCanvas.tiles[x][y][0] > 60 
                || GameCanvas.tiles[x][y][1] >= 32 || 
                x < 2 || y < 2 || x > GameCanvas.mapWidth - 4 || y > GameCanvas.mapHeight - 4) {
            x = ((GameCanvas.startRoom % 4) * 5) + MainMidlet.randomInt(5);
            y = ((GameCanvas.startRoom / 4) * 5) + MainMidlet.randomInt(5);
        }
        GameCanvas.tiles[x][y][1] |= 64;

        // The pixel position puts the sprite over the tile's centre: tile origin plus half a tile,
        // minus the sprite's half width or foot offset.
        GameCanvas.playerX = (short)(x * GameCanvas.tileWidth + GameCanvas.tileWidth / 2 - GameLogic.spriteHalfWidth());
        GameCanvas.playerY = (short)(y * GameCanvas.tileHeight + GameCanvas.tileWidth / 2 - GameLogic.spriteFootOffset());

        GameCanvas.timedTargetA=0;
        GameCanvas.timedTargetB=0;
        
        // Goal type 4 adds an open gate at (goalParamX, goalTarget), and alternate mode 4 a closed
        // one at (goalParamAltX, goalParamAlt).
        if (GameCanvas.goalType == 4) {
            placeGate(GameCanvas.goalParamX, GameCanvas.goalTarget, true);//L
        }
        if (GameCanvas.goalModeAlt == 4) {
            placeGate(GameCanvas.goalParamAltX, GameCanvas.goalParamAlt, false);//R
        }
        
        // Timed goals count down from goalTarget*50; getDescription shows the same goal as
        // goalTarget*5 with unit text 170, so the timer runs ten units per shown unit. Types 12
        // and 13 also keep goalParamX as a timed target.
        if (GameCanvas.goalType == 11 
                || GameCanvas.goalType == 10
                || GameCanvas.goalType == 7) {
            GameCanvas.surviveTimer = (short)(GameCanvas.goalTarget*50);
        }
        if (GameCanvas.goalType == 12) {
            GameCanvas.surviveTimer = (short)(GameCanvas.goalTarget*50);
            GameCanvas.timedTargetA=(short)GameCanvas.goalParamX;
        }
        if (GameCanvas.goalType == 13) {
            GameCanvas.surviveTimer = (short)(GameCanvas.goalTarget*50);
            GameCanvas.timedTargetB=(short)GameCanvas.goalParamX;
        }
        
        if(GameCanvas.goalType==7||GameCanvas.goalType==14){
            GameLogic.updateSpecialSprites();
        }

        // Counted after every gate of this level has been placed by the layout or the goal setup
        // above.
        GameCanvas.gatesAlive = (byte)GameCanvas.countLiveGates();

        GameCanvas.currentTime=GameCanvas.levelTime;
    }
    
    /**
     * Picks the map target nearest to target self in one direction: max 0 looks for smaller y, 2
     * larger y, 3 smaller x and 1 larger x. The cost is three times the distance along that
     * direction plus twice the sideways distance, and only targets whose state in column 2 is 0 or
     * 3 count unless allTargetsOpen is set. Returns self when none qualifies; otherwise it also
     * shows the chosen target's text.
     */
    public static int findNearest(int self, int nr, int max) {
        int shortest = 99999;
        int value = 0;
        int a = self;
        for (int i = 0; i < nr; i++) if (i != self) {
            value = 99999;
            // Example going up from (5,5): a target at (5,2) costs 3*3=9 and one at (7,3) costs
            // 3*2+2*2=10, so the first wins; ties keep the lower index because the test is strict.
            if (max == 0) if (GameCanvas.mapTargets[i][1] < GameCanvas.mapTargets[self][1]) {
                    value = (GameCanvas.mapTargets[self][1]-GameCanvas.mapTargets[i][1]) * 3 + Math.abs((GameCanvas.mapTargets[i][0]-GameCanvas.mapTargets[self][0]) * 2);
                }

            if (max == 2) if (GameCanvas.mapTargets[i][1] > GameCanvas.mapTargets[self][1]) {
                    value = (GameCanvas.mapTargets[i][1]-GameCanvas.mapTargets[self][1]) * 3 + Math.abs((GameCanvas.mapTargets[i][0]-GameCanvas.mapTargets[self][0]) * 2);
                }

            if (max == 3) if (GameCanvas.mapTargets[i][0] < GameCanvas.mapTargets[self][0]) {
                    value = (GameCanvas.mapTargets[self][0]-GameCanvas.mapTargets[i][0]) * 3 + Math.abs((GameCanvas.mapTargets[i][1]-GameCanvas.mapTargets[self][1]) * 2);
                }

            if (max == 1) if (GameCanvas.mapTargets[i][0] > GameCanvas.mapTargets[self][0]) {
                    value = (GameCanvas.mapTargets[i][0]-GameCanvas.mapTargets[self][0]) * 3 + Math.abs((GameCanvas.mapTargets[i][1]-GameCanvas.mapTargets[self][1]) * 2);
                }

            if (value < shortest && (GameCanvas.mapTargets[i][2] == 0 || GameCanvas.mapTargets[i][2] == 3 || GameCanvas.allTargetsOpen)) {
                a = i;
                shortest = value;
            }
        }
        if (self != a) {
            showTargetInfo(a);
        }

        return a;
    }
    
    
    /**
     * Rebuilds the two text boxes for target i: the main box gets its title and the info box a
     * level line. With gameMode above 0 both come from the target's column 3, a 1-based index into
     * the title texts and targetLevels; otherwise the title is text 12+i and the range 1+i*10 to
     * 10+i*10, the enemy levels resetLevel gives stage i. An i of -1 gets text 120 and an empty
     * level line.
     */
    public static void showTargetInfo(int i) {
        GameCanvas.textBoxMain = null;
        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth, GameCanvas.textBoxHeight, 5, 0, 20);
        GameCanvas.setTextPosition(GameCanvas.textBoxMain, 2*scaleNum/scaleDen, 0);
        GameCanvas.setTextPosition(GameCanvas.textBoxMain, 2*scaleNum/scaleDen, 0);

        String sh;
        //TARGET TYPE:
        if (GameCanvas.gameMode > 0) {
            sh = MainMidlet.getText(131110+GameCanvas.mapTargets[i][3]-1)+"   ";
        } else {
            //raw title
            sh = MainMidlet.getText(12+(i))+"   ";
            if(i==-1) sh = MainMidlet.getText(120)+"    ";
        }
        GameCanvas.appendText(GameCanvas.textBoxMain, sh, GameCanvas.textStyle);

        //TYPE DESCRIPTION
        GameCanvas.textBoxInfo = null;
        GameCanvas.textBoxInfo = GameCanvas.createTextBox(GameCanvas.infoBoxWidth, GameCanvas.infoBoxHeight, 5, 0, 20);
        GameCanvas.setTextPosition(GameCanvas.textBoxInfo, 2*scaleNum/scaleDen, 0);

        if (GameCanvas.gameMode > 0) {
            sh = MainMidlet.getText(30)+": "+(GameCanvas.targetLevels[(GameCanvas.mapTargets[i][3]-1)][0]) + " ";
        } else {
            sh = MainMidlet.getText(30)+": "+(1+i*10) + "-" + (10+i*10) + " ";
            if(i==-1) sh = "";
        }

        GameCanvas.appendText(GameCanvas.textBoxInfo, sh, GameCanvas.infoStyle);
    }

    /**
     * Fills the main text box with a heading (text 131098+nr) in the info style, a blank line, and
     * then the body (text 131089+nr) in the normal style.
     */
    public static void showMessage(int nr) {
        GameCanvas.textBoxMain = null;
        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth, GameCanvas.textBoxHeight, 0, 0xbe, 0x0);
        String sh = MainMidlet.getText(131098+(nr))+"\n\n";
        GameCanvas.appendText(GameCanvas.textBoxMain, sh, GameCanvas.infoStyle);
        sh = MainMidlet.getText(131089+(nr));
        GameCanvas.appendText(GameCanvas.textBoxMain, sh, GameCanvas.textStyle);

    }

    /**
     * Maps a goal type to its label text: types 11, 12 and 13 share one text, goal 2 has a second
     * text when bossFlag is set, and type 3 or any unlisted type gives an empty string.
     */
    public static String getLabel(int ac) {
        String formated="";
        if(ac==1)formated=MainMidlet.getText(196672);
        if(ac==2) {
            if(GameCanvas.bossFlag>0) formated=MainMidlet.getText(196674);
            else formated=MainMidlet.getText(196673);
        }
        if(ac==4)formated=MainMidlet.getText(196665);
        if(ac==5)formated=MainMidlet.getText(196664);
        if(ac==6)formated=MainMidlet.getText(196675);
        if(ac==7)formated=MainMidlet.getText(196668);
        if(ac==8)formated=MainMidlet.getText(196667);
        if(ac==9)formated=MainMidlet.getText(196666);
        if(ac==10)formated=MainMidlet.getText(196671);
        if(ac==11)formated=MainMidlet.getText(158);
        if(ac==12)formated=MainMidlet.getText(158);
        if(ac==13)formated=MainMidlet.getText(158);
        if(ac==14)formated=MainMidlet.getText(196670);
        if(ac==15)formated=MainMidlet.getText(196669);
        return formated;
    }

    /**
     * Builds the detail line for a goal type. For kill goals 1 and 2, goalTarget names the enemy:
     * 127 means any, above 64 a group of five starting at goalTarget-64, otherwise one kind, and
     * the name is text 31+(kind-1)/5, so 75 gives (75-64-1)/5=2 and text 33. Goal 2 swaps in a
     * boss or elite name, and a goalCount above 1 appends text 167 and the count. Timed goals show
     * goalTarget*5 with unit text 170.
     */
    public static String getDescription(int ac) {
        String formated="";
        if(ac==1||ac==2){
            if(GameCanvas.goalTarget==127)formated="";
            else if(GameCanvas.goalTarget>64)formated=MainMidlet.getText(31+((GameCanvas.goalTarget-64-1)/5))+" ";
            else formated=MainMidlet.getText(31+((GameCanvas.goalTarget-1)/5))+" ";
            if(ac==2){
                if(GameCanvas.bossFlag>0)formated=MainMidlet.getText(131072+GameCanvas.gameMode-1)+" ";
                else if(GameCanvas.eliteFlag>0){
                    if(GameCanvas.goalTarget>64) formated=MainMidlet.getText(65632+((GameCanvas.goalTarget-64-1)/5))+" ";
                    else formated=MainMidlet.getText(65632+((GameCanvas.goalTarget-1)/5))+" ";
                }
            }
            if(GameCanvas.goalCount>1) formated+=MainMidlet.getText(167)+" "+GameCanvas.goalCount;
        }
        if(ac==4) {
           formated=MainMidlet.getText(0x20009+(GameCanvas.goalTarget-0))+" ";
           formated+=MainMidlet.getText(167)+" "+GameCanvas.goalCount;
        }
        if(ac==5){
            formated=MainMidlet.getText(0x20009+(GameCanvas.shadeType-0))+" ";
            formated+=MainMidlet.getText(167)+" "+GameCanvas.goalCount;
        }
        if(ac==7||ac==10||ac==11) formated=(GameCanvas.goalTarget*5)+" "+MainMidlet.getText(170);//sek
        if(ac==12) formated=MainMidlet.getText(196676)+" "+(GameCanvas.goalTarget*5)+" "+MainMidlet.getText(170);//sek
        if(ac==13) formated=MainMidlet.getText(196677)+" "+(GameCanvas.goalTarget*5)+" "+MainMidlet.getText(170);//sek
        if(ac==15) formated=MainMidlet.getText(168)+" "+MainMidlet.getText(167)+" "+GameCanvas.goalCount;
        return formated;
    }

    /**
     * Groups goal types into categories 0..7: the timed types 7 and 10..13 share 4, 6 and 14 share
     * 5, and 8 and 9 share 7; type 3 and unlisted types fall to 0 like type 1.
     */
    public static int getCategory(int ac) {
        int sid = 0;
        if (ac == 1)  sid = 0;
        if (ac == 2)  sid = 1;
        if (ac == 4)  sid = 2;
        if (ac == 5) {sid = 3;}
        if (ac == 7  || ac == 10 || ac == 11 || ac == 12 || ac == 13)  sid = 4;
        if (ac == 6 || ac == 14) sid = 5;
        if (ac == 15) sid = 6;
        if (ac == 8 || ac == 9) sid = 7;
        return sid;
    }
    
    /**
     * Takes the first sprite slot whose state in column 4 is 0, or returns -1 when all 200 are in
     * use. x and y are a tile's top-left pixel; the kind decides an offset so the image lands
     * centred or at a fixed point, and a timer in column 3. Column 4 becomes 2 when total is set
     * and 1 otherwise, and applyScriptFlags later removes only tower sprites in state 2. Callers
     * add 100 to the slot for the draw list.
     */
    public static int createSprite(int chara, int x, int y, boolean total){
        int sid=-1;
        for(int i=0;i<200;i++){
            if(GameCanvas.sprites[i][4]==0){
                sid=i;
                i=200;
            }//dead
        }
        if(sid>=0){
            // Offsets start at the tile centre, and each kind then subtracts half of its image
            // size, read as a width and height pair from spriteData.
            int cx=GameCanvas.tileWidth/2;
            int cy=GameCanvas.tileHeight/2;
            
            int n;

            GameCanvas.sprites[sid][3]=0;

            if(chara>=100&&chara<=109) {
                cx=cx-MainMidlet.spriteData[520]/2;
                cy=cy-MainMidlet.spriteData[521]/2;
                // Kinds 100..109 and 200..210 also get a random nudge in both directions, scaled
                // by 3/2.
                n=4-MainMidlet.randomInt(9);
                cy+=n*scaleNum/scaleDen;
                n=5-MainMidlet.randomInt(11);
                cx+=n*scaleNum/scaleDen;
            }
            if(chara>=200&&chara<=210) {
                cx=cx-MainMidlet.spriteData[640]/2;
                cy=cy-MainMidlet.spriteData[641]*3/4;
                n=4-MainMidlet.randomInt(9);
                cy+=n*scaleNum/scaleDen;
                n=5-MainMidlet.randomInt(11);
                cx+=n*scaleNum/scaleDen;
            }
            if(chara==91) {
                cx-=MainMidlet.spriteData[724]/2;
                cy-=MainMidlet.spriteData[725];
            }
            if(chara==92) {
                cx-=MainMidlet.spriteData[736]/2;
                cy-=MainMidlet.spriteData[737]/2;
            }
            if(chara==93) {
                cx-=MainMidlet.spriteData[784]/2;
                cy-=MainMidlet.spriteData[785]/2;
                cy-=12*scaleNum/scaleDen;
            }
            
            // Monster kinds 170..199 find their image through monsterImages and
            // monsterTypeIndex[kind-160], with width at image*12+4 and height at image*12+5 in
            // spriteData. An image narrower or shorter than the tile by more than one pixel is
            // shifted by half the spare space plus a random part of it.
            if(chara>=170&&chara<200){
                int widthIndex=GameCanvas.monsterImages[GameCanvas.monsterTypeIndex[(chara-160)]]*12+4;
                int heightIndex=GameCanvas.monsterImages[GameCanvas.monsterTypeIndex[(chara-160)]]*12+5;

                short imageWidth=MainMidlet.spriteData[widthIndex];
                short imageHeight=MainMidlet.spriteData[heightIndex];
                cx-=imageWidth/2;
                cy-=imageHeight/2;
                int sw= GameCanvas.tileWidth-imageWidth;
                int sh= GameCanvas.tileHeight-imageHeight;
                if(sw>1) cx+=sw/2+MainMidlet.randomInt(sw);
                if(sh>1) cy+=sh/2+MainMidlet.randomInt(sh);
                    
                // The listed kinds also block part of their image in collision layer 0, a pixel
                // box relative to the sprite's final top-left corner; fillTileBits converts it to
                // sub-cells, so that area tests as blocked in isBlocked.
                if(chara==170) fillTileBits(x+cx+5*scaleNum/scaleDen,y+cy+MainMidlet.spriteData[233]/2+4*scaleNum/scaleDen,x+cx+MainMidlet.spriteData[232]-4*scaleNum/scaleDen,y+cy+MainMidlet.spriteData[233],0);
                if(chara==171) fillTileBits(x+cx+2*scaleNum/scaleDen,y+cy+MainMidlet.spriteData[281]/2+4*scaleNum/scaleDen,x+cx+MainMidlet.spriteData[280]-2*scaleNum/scaleDen,y+cy+MainMidlet.spriteData[281],0);
                if(chara==172) fillTileBits(x+cx,y+cy+MainMidlet.spriteData[293]/2-2*scaleNum/scaleDen,x+cx+MainMidlet.spriteData[292],y+cy+MainMidlet.spriteData[293]/2+6*scaleNum/scaleDen,0);                        
                if(chara==173) fillTileBits(x+cx+MainMidlet.spriteData[316]/4,y+cy+MainMidlet.spriteData[317]/4,x+cx+MainMidlet.spriteData[316]*3/4,y+cy+MainMidlet.spriteData[317]*3/4,0);
                if(chara==174) fillTileBits(x+cx+MainMidlet.spriteData[328]/4,y+cy+MainMidlet.spriteData[329]*6/10,x+cx+MainMidlet.spriteData[328]*3/4,y+cy+MainMidlet.spriteData[329]*8/8,0);
                if(chara==175) fillTileBits(x+cx+MainMidlet.spriteData[376]/8,y+cy+MainMidlet.spriteData[377]*6/8,x+cx+MainMidlet.spriteData[376]*4/8,y+cy+MainMidlet.spriteData[377]*8/8,0);
                if(chara==176) fillTileBits(x+cx+MainMidlet.spriteData[424]/4,y+cy+MainMidlet.spriteData[425]*5/8,x+cx+MainMidlet.spriteData[424]*5/8,y+cy+MainMidlet.spriteData[425]*7/8,0);
                if(chara==177) fillTileBits(x+cx+MainMidlet.spriteData[304]/4,y+cy+MainMidlet.spriteData[305]*1/2,x+cx+MainMidlet.spriteData[304]*3/4,y+cy+MainMidlet.spriteData[305]*7/8,0);

                if(chara==190) fillTileBits(x+cx+MainMidlet.spriteData[400]/4,y+cy+MainMidlet.spriteData[401]*1/4,x+cx+MainMidlet.spriteData[400]*3/4,y+cy+MainMidlet.spriteData[401]*3/4,0);
                if(chara==191) fillTileBits(x+cx+MainMidlet.spriteData[412]/4,y+cy+MainMidlet.spriteData[413]*1/4,x+cx+MainMidlet.spriteData[412]*3/4,y+cy+MainMidlet.spriteData[413]*3/4,0);
                if(chara==192) fillTileBits(x+cx+MainMidlet.spriteData[436]/4,y+cy+MainMidlet.spriteData[437]*1/8,x+cx+MainMidlet.spriteData[436]*3/4,y+cy+MainMidlet.spriteData[437]*3/4,0);
            }

            // Kinds 10..19, which include the towers from placeTower, and drops above 510 get
            // timer 20000, while drops 500..510 get 0.
            if(chara>=10&&chara<=19) GameCanvas.sprites[sid][3]=20000;
            

            // Gate kinds 92 and 93 get 30000, less 10*fps while gateOpen is false, which is why
            // placeGate sets gateOpen before creating them.
            if(chara==93||chara==92){
                GameCanvas.sprites[sid][3]=30000;
                if(!GameCanvas.gateOpen)GameCanvas.sprites[sid][3]-=10*GameCanvas.fps;
            }

            if(chara>=500&&chara<799){
                // Drops 500..798 ignore the tile centring and sit 6*3/2=9 pixels up and left of
                // the given point, which chooseAttack sets at the unit's feet.
                cx=-(6*scaleNum/scaleDen);
                cy=-(6*scaleNum/scaleDen);
                if(chara>=500&&chara<=510) GameCanvas.sprites[sid][3]=0;
                else GameCanvas.sprites[sid][3]=20000;
            }


            // Kinds 31..33 sit exactly at the given point with a timer of a table value times fps;
            // kind 31's table entry steps with upgrades[6].
            if(chara==31){
                cx=0;
                cy=0;
                GameCanvas.sprites[sid][3]=(short)(GameCanvas.constants[102+GameCanvas.upgrades[6]-1]*GameCanvas.fps);
            }
            if(chara==32){
                cx=0;
                cy=0;
                GameCanvas.sprites[sid][3]=(short)(GameCanvas.constants[130]*GameCanvas.fps);
            }
            if(chara==33){
                cx=0;
                cy=0;
                GameCanvas.sprites[sid][3]=(short)(GameCanvas.constants[133]*GameCanvas.fps);
            }

            GameCanvas.sprites[sid][0]=(short)(x+cx);
            GameCanvas.sprites[sid][1]=(short)(y+cy);
            GameCanvas.sprites[sid][2]=(short)chara;
            if(total) GameCanvas.sprites[sid][4]=2;
            else GameCanvas.sprites[sid][4]=1;
            GameCanvas.spriteCount++;
            // spriteCount is capped at 199, and the slot search above does not use it.
            if(GameCanvas.spriteCount>199) GameCanvas.spriteCount=199;
        }
        return sid;
    }
    
    /**
     * Interactive counterpart of createSprite: takes the first of 100 slots whose column 7 is 0,
     * or returns -1. Kind 1 is the NPC figure, with delay npcDelay and value npcValue; kinds
     * 10..16 get delay 30000, value interactiveValue and a collision footprint on layer 0. Column
     * 6 starts equal to the value in column 5, and the stored x and y are the image's top-left
     * pixel.
     */
    public static int createUiSprite(int chara, int x, int y){
        int sid=-1;

        for(int i=0;i<100;i++){
            if(GameCanvas.interactives[i][7]==0){
                sid=i;
                i=100;
            }//dead
        }
        if(sid>=0){
            int cx=GameCanvas.tileWidth/2;
            int cy=GameCanvas.tileHeight/2;
            
            GameCanvas.interactives[sid][7]=2;
            GameCanvas.interactives[sid][3]=0;
            if(chara==1){
                cx-=MainMidlet.spriteData[736]/2;
                cy-=MainMidlet.spriteData[737]/2;
                GameCanvas.interactives[sid][4]=1;
                GameCanvas.interactives[sid][8]=GameCanvas.npcDelay;
                GameCanvas.interactives[sid][5]=GameCanvas.npcValue;
            }
            
            if(chara>=10&&chara<17) {
                cx-=MainMidlet.spriteData[796]/2;
                cy-=MainMidlet.spriteData[797]/2;
                GameCanvas.interactives[sid][4]=(short)(10+(chara-10));
                GameCanvas.interactives[sid][8]=30000;
                GameCanvas.interactives[sid][5]=GameCanvas.interactiveValue;
                
                // The footprint is inset from the image: 3*3/2=4 pixels from the left, 5*3/2=7
                // from the right, from a quarter of the height plus 6 at the top to 6 above the
                // bottom.
                fillTileBits(x+cx+3*scaleNum/scaleDen,y+cy+MainMidlet.spriteData[797]/4+4*scaleNum/scaleDen,x+cx+MainMidlet.spriteData[796]-5*scaleNum/scaleDen,y+cy+MainMidlet.spriteData[797]-4*scaleNum/scaleDen,0);
            }
            
            GameCanvas.interactives[sid][1]=(short)(x+cx);
            GameCanvas.interactives[sid][2]=(short)(y+cy);
            GameCanvas.interactives[sid][0]=(short)chara;
            GameCanvas.interactives[sid][6]=GameCanvas.interactives[sid][5];

            GameCanvas.interactiveCount++;
            if(GameCanvas.interactiveCount>99) GameCanvas.interactiveCount=99;
        }
        return sid;
    }
    

    /**
     * Marks a pixel rectangle as blocked in collision layer side. Each corner becomes a sub-cell
     * coordinate, 8 per tile, so with tileWidth 24 pixel x=59 becomes 59*8/24=19, tile column 2
     * and bit column 3, the same cell isBlocked reads for x=59. Sub-cells off the map are skipped,
     * and the stored bytes keep their minus-128 form.
     */
    public static void fillTileBits(int ax, int ay, int bx, int by, int side) {
        //set&fill blocking data in modes
        int ax2 = ax*8/GameCanvas.tileWidth;
        int ay2 = ay*8/GameCanvas.tileHeight;
        int bx2 = bx*8/GameCanvas.tileWidth;
        int by2 = by*8/GameCanvas.tileHeight;
        int v2=0;
        for (int y = ay2; y <= by2; y++) {
            for (int x = ax2; x <= bx2; x++) if (x >= 0 && x < GameCanvas.mapWidth * 8 && y >= 0 && y < GameCanvas.mapHeight * 8) {
                short v = GameCanvas.bitMasks[x % 8];
                v2 = x / 8;
                v = (short)(v | (GameCanvas.collisionBits[side][x / 8][y] + 128));
                v -= 128;
                GameCanvas.collisionBits[side][v2][y] = (byte)v;
            }
        }
    }
    
    /**
     * Places count sprites of kind 100+typ on free floor inside a one-tile border. There is no
     * retry limit if no tile qualifies.
     */
    public static void spawnRandom(byte count, byte typ, boolean blocks) {
        for (int i = 0; i < count; i++) {
            int x = MainMidlet.randomInt(GameCanvas.mapWidth - 2) + 1;
            int y = MainMidlet.randomInt(GameCanvas.mapHeight - 2) + 1;
            // Because && binds tighter than ||, a tile is redrawn when it carries flag 32 or 64,
            // or when its code is neither 0 nor floor 40..59.
            while ((GameCanvas.tiles[x][y][1] & 96) > 0 || GameCanvas.tiles[x][y][0] != 0
                    && (GameCanvas.tiles[x][y][0] < 40 || GameCanvas.tiles[x][y][0] >= 60) ) {
                x = MainMidlet.randomInt(GameCanvas.mapWidth - 2) + 1;
                y = MainMidlet.randomInt(GameCanvas.mapHeight - 2) + 1;
            }
            // blocks goes to createSprite as total and so sets the sprite state to 2 or 1.
            int id=createSprite(100+typ,x*GameCanvas.tileWidth,y*GameCanvas.tileHeight,blocks);
            if(id>=0){
                GameCanvas.tiles[x][y][1]|=64;
                insertSorted((short)(id+100));
            }
        }
    }
    
    /**
     * Loads the event at a queue slot's current position. Codes 1..199 are spells whose table row
     * is the code minus 2, because refreshSpawns and applyChoice store 1 plus a 1-based spellMap
     * value: a spellMap value of 5 is stored as 6 and selects row 4. Codes 200..249 set eventKind
     * 200 and keep code-200, and any other code, such as an empty 0 entry, changes only
     * activeEventSlot.
     */
    public static void runEvent(int slot){
        short pos = GameCanvas.eventPos[slot];

        int val = GameCanvas.eventQueue[slot][pos][0];
        if (val >= 1 && val < 200) {
            GameCanvas.eventKind = 1;
            GameCanvas.spellIndex = (short) (val - 1 - 1);
            GameCanvas.spellPower = (short) GameCanvas.spellTable[GameCanvas.spellIndex][1];
            GameCanvas.spellRange = (short) GameCanvas.spellTable[GameCanvas.spellIndex][2];
            GameCanvas.spellCost = (short) GameCanvas.spellTable[GameCanvas.spellIndex][5];
            GameCanvas.spellDuration = (short) GameCanvas.spellTable[GameCanvas.spellIndex][3];
            GameCanvas.spellSpeed = (short) GameCanvas.spellTable[GameCanvas.spellIndex][4];
            GameCanvas.spellArea = (short) GameCanvas.spellTable[GameCanvas.spellIndex][6];
            GameCanvas.spellDelay = (short) GameCanvas.spellTable[GameCanvas.spellIndex][7];
            GameCanvas.spellEffect = (short) GameCanvas.spellTable[GameCanvas.spellIndex][9];
            GameCanvas.spellSound = (short) GameCanvas.spellTable[GameCanvas.spellIndex][10];
        }
        if (val >= 200 && val < 250) {
            GameCanvas.eventKind = 200;
            GameCanvas.eventTextId = (short)(val - 200);
        }
        GameCanvas.activeEventSlot = (short)slot;
    }
    
    /**
     * Moves a slot to its next queue position and wraps to 0 past the last entry; a slot with no
     * entries stays at 0.
     */
    public static void advanceFrame(int slot){
        GameCanvas.eventPos[slot] ++;
        if(GameCanvas.eventPos[slot]>=GameCanvas.eventCount[slot]) GameCanvas.eventPos[slot]=0;
    }


    
    /**
     * Creates pickup sprites at unit ui's feet. Units whose char type column 1 is 1 or 2 take the
     * pending spawn type when tickCounter equals attackTick (type 1 also needs it to be 0 or
     * more), setting spawnTriggered, and otherwise a rollHit result. Other units drop a rollHit
     * result when randomInt(1000) is below dropChance. Under goal 5, units within the setRange
     * band may add a second drop of kind 210+shadeType.
     */
    public static void chooseAttack(int ui) {
        int army = -1;
        int shaman = -1;
        int spreadX=0;
        int breakout=1;

        // charDefs and charTypes are read 1-based here, as in sortKey.
        byte ty= GameCanvas.charDefs[GameCanvas.units[ui][2]-1][0];
        if (GameCanvas.charTypes[ty-1][1]==1) {
            int em = GameCanvas.pendingSpawnType;
            if (em >= 0 && GameCanvas.tickCounter==GameCanvas.attackTick) {
                army = em;
                breakout=0;
                GameCanvas.spawnTriggered=true;
            } else {
                army = LevelBuilder.rollHit();
                breakout=0;
            }
        }
        if (GameCanvas.charTypes[ty-1][1]==2) {
            int em = GameCanvas.pendingSpawnType;
            if (GameCanvas.tickCounter==GameCanvas.attackTick) {
                army = em;
                GameCanvas.spawnTriggered=true;
                breakout=0;
            } else {
                army = LevelBuilder.rollHit();
                breakout=0;
            }
        }
        
        if(breakout!=0)if (MainMidlet.randomInt(1000) < GameCanvas.dropChance) {
            army = rollHit();
        }
        
        if(GameCanvas.goalType==5){
            if(GameCanvas.units[ui][2]>=GameCanvas.rangeFrom&&GameCanvas.units[ui][2]<=GameCanvas.rangeTo){
                if(MainMidlet.randomInt(100)<GameCanvas.rangeChance) shaman=210+GameCanvas.shadeType;
            }
        }
        // Drops are sprite kinds 500+army, which applyChoice decodes as 500 shield, 501 haste,
        // 510..709 upgrades and 710 on goal items. When both drops exist they sit 2*3/2=3 pixels
        // left and right of the centre.
        if (army >= 0) {
            if (shaman >= 0) {
                spreadX = -(2*scaleNum/scaleDen);
            }
            int id = createSprite(500+army, GameCanvas.units[ui][0]+GameLogic.getCenterOffsetX(GameCanvas.units[ui][2])+spreadX, GameCanvas.units[ui][1]+GameLogic.getFootOffsetOf(GameCanvas.units[ui][2]), true);
            if (id >= 0) {
                insertSorted((short)(100 + id));
            }
            spreadX = 0;
        }

        if (shaman >= 0) {
            if (army >= 0) {
                spreadX = 2*scaleNum/scaleDen;
            }
            int id = createSprite(500+shaman, GameCanvas.units[ui][0]+GameLogic.getCenterOffsetX(GameCanvas.units[ui][2])+spreadX, GameCanvas.units[ui][1]+GameLogic.getFootOffsetOf(GameCanvas.units[ui][2]), true);
            if (id >= 0) {
                insertSorted((short)(100 + id));
            }

        }
    }
    
    /**
     * Applies the pickup in sprite slot sid, decoded from its kind minus 500, then frees the slot,
     * removes it from the draw list and recalculates stats. 0 and 1 set the shield and haste
     * timers; 10..59, 60..109, 110..159 and 160..209 set the level of spell A, spell B, armor and
     * companion to the offset plus 1, so kind 512 gives spell A level 3; 210 and up is a goal item
     * that counts toward goal 5.
     */
    public static void applyChoice(int sid){
        
        int nr=GameCanvas.sprites[sid][2]-500;
        if(nr==0) {
            GameCanvas.shieldTimer=GameCanvas.constants[115];
            GameCanvas.shieldTimer+=GameCanvas.fps*128*3;
        }
        if(nr==1) {
            GameCanvas.hasteTimer=GameCanvas.constants[114];
            GameCanvas.hasteTimer+=GameCanvas.fps*128*3;
        }
        if(nr>=10&&nr<60){
            addMessageLines(MainMidlet.getText(196693), 2);
            GameCanvas.slotFilled[0]=true;
            // dif is the number of levels gained, and each adds 5 element points of the type
            // spellBonuses lists for the new level, a random element for 99 and none for 0. A
            // pickup below the current level gives a negative dif and no points, but still sets
            // the lower level.
            int dif=nr-10+1-GameCanvas.spellLevelA;
            GameCanvas.spellLevelA=(short)(nr-10+1);
            int sx=GameCanvas.spellMap[GameCanvas.heroClass-1][0][GameCanvas.spellLevelA-1];
            // Queue slot 0 entry 0 gets the new spell in the 1+spellMap form runEvent expects, and
            // eventPos[0] is pointed at it.
            GameCanvas.eventQueue[0][0][0]=(short)(1+sx);

            GameCanvas.eventPos[0]=0;            
            for(int lp=0;lp<dif;lp++){
                    int t=GameCanvas.spellBonuses[(GameCanvas.heroClass-1)*28+GameCanvas.spellLevelA-1];

                    if(t!=0){
                        if(t==99) t=MainMidlet.randomInt(5)+1;
                        GameCanvas.elementPoints[0][t-1]+=5;
                    }
            }            
            String sh=MainMidlet.getText(65719+((GameCanvas.heroClass-1)*28)+GameCanvas.spellLevelA-1);
                GameCanvas.choicePending=false;
            addMessageLines(sh, 0);
        }
        if(nr>=60&&nr<110){
            addMessageLines(MainMidlet.getText(196693), 2);
            GameCanvas.slotFilled[1]=true;
            int dif=nr-60+1-GameCanvas.spellLevelB;
            GameCanvas.spellLevelB=(short)(nr-60+1);
            int sx=GameCanvas.spellMap[GameCanvas.heroClass-1][1][GameCanvas.spellLevelB-1];
            GameCanvas.eventQueue[0][1][0]=(short)(1+sx);
            GameCanvas.eventPos[0]=1;
            for(int lp=0;lp<dif;lp++){
                    int t=GameCanvas.spellBonuses[(GameCanvas.heroClass-1)*28+14+GameCanvas.spellLevelB-1];
                    if(t!=0){
                        if(t==99) t=MainMidlet.randomInt(5)+1;
                        GameCanvas.elementPoints[1][t-1]+=5;
                    }
            }
            String sh=MainMidlet.getText(65733+((GameCanvas.heroClass-1)*28)+GameCanvas.spellLevelB-1);
                GameCanvas.choicePending=false;
            addMessageLines(sh, 0);
        }
        
        if(nr>=110&&nr<160){
            addMessageLines(MainMidlet.getText(196608), 2);
            GameCanvas.slotFilled[2]=true;
            GameCanvas.armorLevel=(short)(nr-110+1);
            addMessageLines(MainMidlet.getText(0x10003+((GameCanvas.heroClass-1)*14)+GameCanvas.armorLevel-1), 0);
                GameCanvas.choicePending=false;
        }
        if(nr>=160&&nr<210){
            addMessageLines(MainMidlet.getText(196608), 0);
            GameCanvas.slotFilled[3]=true;
            GameCanvas.companionLevel=(short)(nr-160+1);
            addMessageLines(MainMidlet.getText(0x1002D+((GameCanvas.heroClass-1)*14)+GameCanvas.companionLevel-1), 0);
            GameCanvas.choicePending=false;
        }
        if(nr>=210){
            addMessageLines(MainMidlet.getText(0x20009+(nr-210)), 1);
            if(GameCanvas.goalType==5) GameCanvas.specialKills++;
        }


        // State 0 frees the slot for createSprite; the draw entry is 100+sid, as the drop was
        // inserted.
        GameCanvas.sprites[sid][4]=0;
        removeItem((short)(100+sid));
            MainMidlet.triggerSound(26);
        


        recalcStats();
    }
    
    /**
     * Sets the enemy band and chance that chooseAttack uses for goal 5. from 127 means kinds
     * 1..63, above 64 a band of five starting at from-64 (75 gives 11..15), otherwise the single
     * kind from; to becomes shadeType, so the drop is kind 210+to, and max is the percent chance
     * per matching unit.
     */
    public static void setRange(int to, int from, int max){
        if(from==127){//one to all
            GameCanvas.rangeFrom=1;
            GameCanvas.rangeTo=63;
        }else if(from>64){
            GameCanvas.rangeFrom=from-64;
            GameCanvas.rangeTo=from-64+5-1;
        }else{
            GameCanvas.rangeFrom=from;
            GameCanvas.rangeTo=from;
        }
        GameCanvas.shadeType=to;
        GameCanvas.rangeChance=max;    
        
    }
    
    /**
     * Puts a kind-91 sprite at a tile, in state 2 when now is 1, adds it to the draw list and
     * flags the tile with bit 64.
     */
    public static void placeItem(int now, int x, int y){
        boolean ok=false;
        if(now==1) ok=true;
        insertSorted((short)(100+createSprite(91,x*GameCanvas.tileWidth,y*GameCanvas.tileHeight,ok)));
        GameCanvas.tiles[x][y][1]|=64;
    }
    
    /**
     * Creates a kind-90 sprite at a tile and flags the tile, without adding it to the draw list;
     * runScript's code 7 still finds it by kind for the camera.
     */
    public static void placeBarrier(int now, int x, int y){
        boolean ok=false;
        if(now==1) ok=true;
        createSprite(90,x*GameCanvas.tileWidth,y*GameCanvas.tileHeight,ok);
        GameCanvas.tiles[x][y][1]|=64;
    }
    
    /**
     * Creates the two gate sprites, kinds 92 and 93, on one tile and inserts both; gateOpen is set
     * first because createSprite reads it for their timers, and applyScriptFlags later opens the
     * gate through sprite 93.
     */
    public static void placeGate(int x, int y, boolean status){
        GameCanvas.gateOpen=status;
        insertSorted((short)(100+createSprite(92,x*GameCanvas.tileWidth,y*GameCanvas.tileHeight,true)));
        insertSorted((short)(100+createSprite(93,x*GameCanvas.tileWidth,y*GameCanvas.tileHeight,true)));
        GameCanvas.tiles[x][y][1]|=64;
    }
    
    /**
     * type must be a power of two. Any other value never equals t, and the loop runs until t
     * overflows to 0 and then forever. 8 gives exponent=3, which is sprite 13.
     */
    public static void placeTower(int type, int x, int y){
        //type is a power of two; its exponent selects the tower
        int t=1;
        int exponent=0;
        while(t!=type){t*=2;exponent++;}
        // Tower kinds run 10..16 for types 1..64, so 64 gives kind 16; these are the kinds
        // applyScriptFlags removes and createSprite times with 20000.
        insertSorted((short)(100+createSprite(10+exponent,x*GameCanvas.tileWidth,y*GameCanvas.tileHeight,true)));
        GameCanvas.tiles[x][y][1]|=64;
    }
    


    /**
     * Returns a random upgrade slot not yet filled, or -1 when all four are. The scan starts at a
     * random slot and wraps, so a start of 2 checks 2, 3, 0, 1 and returns the first free one.
     */
    public static int findFreeSlot(){
        int w=MainMidlet.randomInt(4);
        int ready=-1;
        for(int i=w;i<w+4;i++){
            if(GameCanvas.slotFilled[i%4]==false){
                ready=i%4;
                i=w+4;
            }
        }
        return ready;
    }
    
    /**
     * Chooses an upgrade pickup for board 0..3 (spell A, spell B, armor, companion) as an
     * applyChoice offset, base 10, 60, 110 or 160 plus a step; step+1 is the level granted. The
     * step is randomInt(t)+mod with t 2 and mod tier*2-1, or t 1 and mod one higher once the board
     * is above mod, capped at 13. Modes 5 and 6 jump to step 13, level 14, with 10 or 25 percent
     * chance. Example tier 2, spell A level 2: step 3 plus randomInt(2).
     */
    public static int pickSpawnIndex(int board){
        int w=-1;
        int t=2;
        int mod=GameCanvas.tier*2-1;

        if(board==0) {
            w=10;
            if(GameCanvas.spellLevelA>mod){
                t--;
                mod++;
            }
        }
        if(board==1) {
            w=60;
            if(GameCanvas.spellLevelB>mod){
                t--;
                mod++;
            }
        }
        if(board==2) {
            w=110;
            if(GameCanvas.armorLevel>mod){
                t--;
                mod++;
            }
        }
        if(board==3) {
            w=160;
            if(GameCanvas.companionLevel>mod){
                t--;
                mod++;
            }
        }

        int chance=0;
        if(GameCanvas.gameMode==5) chance=10;
        if(GameCanvas.gameMode==6) chance=25;
            if(MainMidlet.randomInt(100)<chance){
                w+=13;
            }else{
                w+=Math.min(13, MainMidlet.randomInt(t)+mod);
            }
        return w;
    }
    
    /**
     * Picks a random board and returns its base plus step min(13, tier*2+1): tier 1 gives step 3,
     * level 4 in applyChoice, and tier 6 or higher reaches the cap of 13. Game mode 5 jumps to
     * step 13 with 30 percent chance.
     */
    public static int pickSpawnType() {
        int w = 0;
        byte t=(byte)MainMidlet.randomInt(4);
        if (t == 0) w = 10;
        if (t == 1) w = 60;
        if (t == 2) w = 110;
        if (t == 3) w = 160;
        
        int chance=0;
        if(GameCanvas.gameMode==5) chance= 30;
        if(MainMidlet.randomInt(100)<chance) {
            w+=13;
        }else{
            w+=Math.min(13, GameCanvas.tier*2+1);
        }
        return w;
    }
    
    /**
     * Returns 0 or 1, the drop kinds 500 and 501. acc and acc2 compare the unboosted accuracy and
     * dodge with the current boosted values, 100 when no boost applies, and the roll range is
     * split so a share of 101-acc gives 0 and 101-acc2 gives 1. Unboosted both shares are 1, an
     * even split; a 10 percent accuracy boost on 100 makes acc 100*100/110=90, so 0 gets 11 parts
     * against 1.
     */
    public static int rollHit(){
      int stats=1;
      int acc=GameCanvas.accuracy*100/GameCanvas.currentAccuracy;
      int acc2=GameCanvas.dodge*100/GameCanvas.currentDodge;
      if(MainMidlet.randomInt(100+1-acc+100+1-acc2)<100+1-acc){//blocked
          stats=0;
      }
      return stats;
    }
    
    /**
     * Allocates the per-game arrays and resets counters the level code relies on: three event
     * queues of 10 entries with 7 fields, five message lines with 6 state values each, four
     * upgrade slots with saved copies, and 10 camera targets. roomCellCount, spriteCount and
     * interactiveCount start at 0 here, and startNewGame and loadLevel call it before filling the
     * queues.
     */
    public static void initArrays(){
        GameCanvas.eventSlotCount = 3;
        GameCanvas.scratchBytes = new byte[10];
        GameCanvas.keyFlags = new boolean[4];
        GameCanvas.eventQueue = new short[GameCanvas.eventSlotCount][10][7];
        GameCanvas.eventCount = new short[GameCanvas.eventSlotCount];
        GameCanvas.eventPos = new short[GameCanvas.eventSlotCount];
        GameCanvas.markedUnits = new short[10][2];
        GameCanvas.slotFilled = new boolean[4];
        GameCanvas.savedSlotFilled = new boolean[4];
        GameCanvas.cameraTargetX = new short[10];
        GameCanvas.cameraTargetY = new short[10];
        GameCanvas.messages = new String[5];
        GameCanvas.messageState = new short[5][6];

        // Text styles are 7-int arrays in which index 0 is the font, 3 the spacing, 4 x, 5 the
        // colour and 6 the background colour; slots 1 and 2 stay 0.
        GameCanvas.textStyle = new int[7];
        GameCanvas.textStyle[0] = 1;//font
        GameCanvas.textStyle[4] = 0;//x
        GameCanvas.textStyle[3] = 2;//space
        GameCanvas.textStyle[5] = 0;//color
        GameCanvas.textStyle[6] = 0;//BackColor

        GameCanvas.whiteStyle = new int[7];
        GameCanvas.whiteStyle[0] = 1;//font
        GameCanvas.whiteStyle[4] = 0;//x
        GameCanvas.whiteStyle[3] = 2;//space
        GameCanvas.whiteStyle[5] = 0xffffff;//color
        GameCanvas.whiteStyle[6] = 0;//BackColor

        GameCanvas.highlightStyle = new int[7];
        GameCanvas.highlightStyle[0] = 1;//font
        GameCanvas.highlightStyle[4] = 3;//x
        GameCanvas.highlightStyle[3] = 2;//space
        GameCanvas.highlightStyle[5] = 0xffff00;//color
        GameCanvas.highlightStyle[6] = 0xff0000;//BackColor

        GameCanvas.smallStyle = new int[3];
        GameCanvas.smallStyle[0] = 1;//font

        // The message bar is 40*3/2=60 pixels high.
        GameCanvas.textBarHeight = (short)(40*scaleNum/scaleDen);
        GameCanvas.moveSpeed = GameCanvas.constants[112];
        GameCanvas.moveSpeedBase = GameCanvas.constants[112];
        GameCanvas.comboCounter = 0;
        GameCanvas.pausedFlag=false;
        GameCanvas.menuFlag=false;
        GameCanvas.exitFlag=false;

        GameCanvas.animatorIndex=-1;
        
        GameCanvas.spriteCount=0;
        GameCanvas.roomCellCount=0;
        GameCanvas.interactiveCount=0;
        GameCanvas.startDelay=5;
        GameCanvas.bonusCounter=0;

    }
    
    /**
     * Animates the five floating message lines each tick. Column 2 is a line's age, 0 when idle;
     * column 0 is its x, column 1 its y times 10, and column 3 counts ticks of a pending one-line
     * scroll. For the first 20*fps ticks x sways around the screen centre with a shrinking
     * amplitude, after 40*fps the line rises faster each tick, and after 55*fps it stops.
     */
    public static void updateEffects() {
        for (int i = 0; i < 5; i++) {

            if (GameCanvas.messageState[i][2] > 0) {
                GameCanvas.messageState[i][2]++;
                
                if( GameCanvas.messageState[i][2]<20*GameCanvas.fps) {
                    // The waveTable row wraps with %64, and the factor 20*fps-age falls to 0 at
                    // 20*fps, so the sway dies out just as that phase ends.
                    int bonusX = GameCanvas.waveTable[((GameCanvas.messageState[i][2]*(4/GameCanvas.fps))+(16*3)) % 64][0] * (20*GameCanvas.fps - GameCanvas.messageState[i][2])*scaleNum/(scaleDen*500*GameCanvas.fps);
                    GameCanvas.messageState[i][0] = (short)(GameCanvas.screenWidth / 2 + bonusX);
                }
                if(GameCanvas.messageState[i][2]>40*GameCanvas.fps){
                    // For the nth tick of this phase the rise is (n*3/2)*10 tenths of a pixel: 10,
                    // 30, 40, 60, so the line speeds up as it leaves.
                    int linear=(GameCanvas.messageState[i][2]-40*GameCanvas.fps+1)*scaleNum/scaleDen*10;
                    GameCanvas.messageState[i][1] -= linear;                
                }
                if (GameCanvas.messageState[i][2] > 55*GameCanvas.fps) {
                    GameCanvas.messageState[i][2] = 0;//stop
                }

                if (GameCanvas.messageState[i][3] > 0) {
                    GameCanvas.messageState[i][3]--;
                    // Spread over the 4*fps ticks that pushMessage adds, these steps lift the line
                    // by about one line height, since y is kept in tenths.
                    int sp = (MainMidlet.getLineHeight(2)*10) / (4*GameCanvas.fps) + (0);
                    GameCanvas.messageState[i][1] -= sp;
                }
            }

        }
    }
    
    /**
     * Wraps text to the screen width minus 4*3/2=6 pixels in font 2 and pushes the lines in order,
     * so the last wrapped line ends up newest at index 0. red is passed through as a colour
     * selector; callers here use 0, 1 and 2.
     */
    public static void addMessageLines(String newLogs, int red)
    {
        int wrap = GameCanvas.screenWidth - 4*scaleNum/scaleDen;
        String[] result = MainMidlet.wrapText(newLogs, GameCanvas.fonts[2], wrap, 0);
        for (int i = 0; i < result.length; i++) {
            pushMessage(result[i], red);
        }
    }
    public static void pushMessage(String newLogs, int red){
        for(int i=3;i>=0;i--){
            for(int j=0;j<6;j++){
                GameCanvas.messageState[i+1][j]=GameCanvas.messageState[i][j];
            }
            GameCanvas.messages[i+1]= GameCanvas.messages[i];
            GameCanvas.messageState[i+1][3] += 4*GameCanvas.fps;
        }

        GameCanvas.messages[0]=newLogs;
        GameCanvas.messageState[0][0]=0;
        GameCanvas.messageState[0][1]=(short)(GameCanvas.screenHeight / 2*10);
        GameCanvas.messageState[0][2]=1;
        GameCanvas.messageState[0][3]=0;
        GameCanvas.messageState[0][4]=1;
        GameCanvas.messageState[0][5]=(short)red;
    }
    
    /**
     * Appends an event to queue slot with image as its code, time in field 3 and flag in fields 1
     * and 2. Field 6 takes spell column 11 times 2 for codes 1..199, using the same minus-2 row as
     * runEvent, or item column 3 for codes 200 and up. A slot holds 10 entries, and refreshSpawns
     * adds at most three per slot after zeroing it.
     */
    public static void addEntry(int slot, int image, int time, int flag){
        GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][0]=(short)image;
        GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][3]=(short)time;
        GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][1]=(short)flag;
        GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][2]=(short)flag;
        GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][4]=0;

        GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][5]=0;
        if(image>=1&&image<200) GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][6]=(short)(GameCanvas.spellTable[image-1-1][11]*2);
        if(image>=200) GameCanvas.eventQueue[slot][GameCanvas.eventCount[slot]][6]=(short)(GameCanvas.itemTable[image-200][3]);

        GameCanvas.eventCount[slot]++;
    }
    /**
     * constants[93] scales the triangular number, and the multiply comes before the halving so no
     * fraction is lost, since n(n+1) is even: level 4 gives 4*5*c/2=10c.
     */
    public static int triangleSum(int x) {
        //t_n = n(1+n)/2
        return ((x * (1 + x)) * GameCanvas.constants[93]) / 2;
    }
    
    /**
     * Base attack power: column 2 of levelValues for the current armor and companion items, where
     * spellMap rows 2 and 3 of the class give 1-based levelValues rows by level.
     */
    public static int sumLevelValues() {
        int s =
                GameCanvas.levelValues[(GameCanvas.spellMap[GameCanvas.heroClass-1][2][GameCanvas.armorLevel-1] - 1)][2]
                + GameCanvas.levelValues[(GameCanvas.spellMap[GameCanvas.heroClass-1][3][GameCanvas.companionLevel-1] - 1)][2];

        return s;
    }

/**
 * Recomputes derived stats from the base values, so repeated calls do not stack: attack from
 * sumLevelValues, percentage boosts to dodge and accuracy, then mana, health and speed reset to
 * their bases before bonuses. Order matters: the weight bonus and doubling come before the 25
 * percent class bonuses, so health 100 with doubleBoost and a class-1 level-14 armor ends as 250.
 */
public static void recalcStats(){
    int armBoost=0;
    int weapBoost=0;

    GameCanvas.attackPower =(short) LevelBuilder.sumLevelValues();

    if(GameCanvas.upgrades[6]>0&&GameCanvas.heroClass==2) weapBoost+=GameCanvas.constants[46+GameCanvas.upgrades[6]-1];

    if( GameCanvas.armorBonus>0) armBoost += GameCanvas.armorBonus;              
    if (GameCanvas.heroClass == 3 && GameCanvas.armorLevel==14) {
        armBoost+=5;
    }        
    if (GameCanvas.heroClass == 1 && GameCanvas.companionLevel==14) {
        weapBoost+=10;
    }
    
    if (GameCanvas.powerBoost>0) {
        GameCanvas.attackPower*=2;
    }

    // Example: baseDodge 40 with armBoost 5 gives 40*105/100=42; rollHit compares these current
    // values with the unboosted ones.
    GameCanvas.currentDodge = (short)(GameCanvas.baseDodge*(100+armBoost)/100);
    GameCanvas.currentAccuracy = (short)(GameCanvas.baseAccuracy*(100+weapBoost)/100);
    GameCanvas.mana = GameCanvas.baseMana;
    GameCanvas.health = GameCanvas.baseHealth;
    GameCanvas.moveSpeed = GameCanvas.constants[112];
    GameCanvas.moveSpeedBase = GameCanvas.constants[112];
    if( GameCanvas.armorBonus>0){
        // Above a carry threshold of constants[99]*5, health rises by 80 per threshold of extra
        // weight: threshold 50 and weight 75 give 80*25/50=40.
        int x=GameCanvas.constants[99]*10/2;
        if(GameCanvas.carriedWeight>x){
            GameCanvas.health+=80*(GameCanvas.carriedWeight-x)/x;
        }        
    }
    
    if (GameCanvas.doubleBoost> 0) {
        GameCanvas.mana*=2;
        GameCanvas.health*=2;
    }
    if (GameCanvas.heroClass == 1 && GameCanvas.armorLevel==14) {
        GameCanvas.health=(short)(GameCanvas.health*125/100);//+25
    }
    if (GameCanvas.heroClass == 2 && GameCanvas.armorLevel==14) {
        GameCanvas.mana=(short)(GameCanvas.mana*125/100);//+25
    }
    if (GameCanvas.heroClass == 1 && GameCanvas.eventPos[0]==0 && GameCanvas.spellLevelA==14) {
        GameCanvas.moveSpeedBase=(short)(GameCanvas.moveSpeedBase*110/100);
        GameCanvas.moveSpeed=(short)(GameCanvas.moveSpeed*110/100);
    }
    if (GameCanvas.upgrades[2]>0 && GameCanvas.heroClass == 1 ) {
        // Class 1 with upgrades[2] gets a percentage from constants[26+level-1] and then a flat
        // bonus equal to the level.
        GameCanvas.attackPower=(short)(GameCanvas.attackPower*(100+GameCanvas.constants[26+(GameCanvas.upgrades[2])-1])/100);
        GameCanvas.attackPower+=GameCanvas.upgrades[2];
    }
    if (GameCanvas.upgrades[8]>0&&GameCanvas.heroClass == 3 && GameCanvas.companionActive>0) {
        GameCanvas.attackPower=(short)(GameCanvas.attackPower*(100+GameCanvas.constants[85+(GameCanvas.upgrades[8])-1])/100);
    }
}

    /**
     * Copies the saved snapshot back into the live character fields (levels, upgrades, element
     * points, slots, base stats, experience), then restarts every queue position and rebuilds the
     * queues from the restored levels. restoreState takes the snapshot; calling this later undoes
     * the progress made since.
     */
    public static void saveState(){
        GameCanvas.charLevel=GameCanvas.savedCharLevel;
        GameCanvas.mapsVisited=GameCanvas.savedMapsVisited;
        GameCanvas.statPoints=GameCanvas.savedStatPoints;
        for (int i = 0; i < 20; i++) {
            GameCanvas.upgrades[i] = GameCanvas.savedUpgrades[i];
        }
        for (int i = 0; i < 5; i++) {
            GameCanvas.elementPoints[0][i] = GameCanvas.savedElementPoints[0][i];
            GameCanvas.elementPoints[1][i] = GameCanvas.savedElementPoints[1][i];
        }
        GameCanvas.spellLevelA = GameCanvas.savedSpellLevelA;
        GameCanvas.spellLevelB = GameCanvas.savedSpellLevelB;
        GameCanvas.armorLevel = GameCanvas.savedArmorLevel;
        GameCanvas.companionLevel = GameCanvas.savedCompanionLevel;

        for (int i = 0; i < 4; i++) {
            GameCanvas.slotFilled[i] = GameCanvas.savedSlotFilled[i];
        }
        //currently to carry between levels
        GameCanvas.baseDodge = GameCanvas.savedDodge;
        GameCanvas.baseAccuracy = GameCanvas.savedAccuracy;
        GameCanvas.experience = GameCanvas.savedExperience;

        for (int i = 0; i < 3; i++) {
            GameCanvas.eventPos[i] = 0;
        }//restart CLOCK

        refreshSpawns();
    }
    
    /**
     * Copies the live character fields into the snapshot that saveState reads back, field for
     * field.
     */
    public static void restoreState() {
        GameCanvas.savedCharLevel = GameCanvas.charLevel;
        GameCanvas.savedMapsVisited = GameCanvas.mapsVisited;
        GameCanvas.savedStatPoints = GameCanvas.statPoints;
        for (int i = 0; i < 20; i++) {
            GameCanvas.savedUpgrades[i] = GameCanvas.upgrades[i];
        }
        for (int i = 0; i < 5; i++) {
            GameCanvas.savedElementPoints[0][i] = GameCanvas.elementPoints[0][i];
            GameCanvas.savedElementPoints[1][i] = GameCanvas.elementPoints[1][i];
        }
        GameCanvas.savedSpellLevelA = GameCanvas.spellLevelA;
        GameCanvas.savedSpellLevelB = GameCanvas.spellLevelB;
        GameCanvas.savedArmorLevel = GameCanvas.armorLevel;
        GameCanvas.savedCompanionLevel = GameCanvas.companionLevel;

        for (int i = 0; i < 4; i++) {
            GameCanvas.savedSlotFilled[i] = GameCanvas.slotFilled[i];
        }

        GameCanvas.savedDodge = GameCanvas.baseDodge;
        GameCanvas.savedAccuracy = GameCanvas.baseAccuracy;
        GameCanvas.savedExperience = GameCanvas.experience;

    }
    

    /**
     * Starts a fresh character of class ec, used 1-based as a row of classStats: levels 1, zero
     * experience and upgrades, base stats from the class row. initArrays runs first because later
     * steps write into the arrays it allocates. runEvent(0) meets an empty queue and only sets
     * activeEventSlot; refreshSpawns at the end fills the queues.
     */
    public static void startNewGame(int ec) {
        GameCanvas.levelNumber = 1;//level
        GameCanvas.experience = 0;
        GameCanvas.mapsVisited = 0;//maps
        GameCanvas.statPoints = 0;//stats
        GameCanvas.spellLevelA = 1;
        GameCanvas.spellLevelB = 1;
        GameCanvas.armorLevel = 1;
        GameCanvas.companionLevel = 1;
        GameCanvas.charLevel = 1;

        GameCanvas.heroClass = (short)ec;
        GameCanvas.gameMode = 1;
        LevelBuilder.initArrays();


        GameCanvas.dodge = GameCanvas.classStats[GameCanvas.heroClass-1][0];
        GameCanvas.baseDodge = GameCanvas.dodge;
        GameCanvas.currentDodge = GameCanvas.dodge;
        GameCanvas.accuracy = GameCanvas.classStats[GameCanvas.heroClass-1][1];
        GameCanvas.baseAccuracy = GameCanvas.accuracy;
        GameCanvas.currentAccuracy = GameCanvas.accuracy;
        GameCanvas.baseHealth = GameCanvas.classStats[GameCanvas.heroClass-1][2];
        GameCanvas.health = GameCanvas.baseHealth;
        GameCanvas.baseMana = GameCanvas.classStats[GameCanvas.heroClass-1][3];
        GameCanvas.mana = GameCanvas.baseMana;
        GameCanvas.classStatE = GameCanvas.classStats[GameCanvas.heroClass-1][4];
        GameCanvas.classStatF = GameCanvas.classStats[GameCanvas.heroClass-1][5];

        GameCanvas.eventStart=1;
        LevelBuilder.runEvent(GameCanvas.eventStart-1);
        for(int i=0;i<=6;i++) GameCanvas.stats[i]=0;
            for (int i = 0; i < 4; i++) {
                GameCanvas.slotFilled[i] = false;
            }
            GameCanvas.tier=1;

        for (int i = 0; i < 20; i++) {
            GameCanvas.upgrades[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            GameCanvas.elementPoints[0][i] = 0;
            GameCanvas.elementPoints[1][i] = 0;
        }

        for (int i=0;i<(7);i++) GameCanvas.records[i]=0;
        refreshSpawns();
    }
        
    /**
     * Sets up a preset character from row nr of presetLevels: column 1 class, 2 level, 3 and 4
     * dodge and accuracy, 5..8 the four upgrade levels, 9..14 the values of upgrades 0, 3, 6, 1, 4
     * and 7. Experience is triangleSum of the level, element points are rebuilt at 5 per level
     * above 1, and statPoints becomes the sum of all upgrades. Returns the class.
     */
    public static int loadLevel(int nr){
        GameCanvas.levelNumber = GameCanvas.presetLevels[nr][2];

        GameCanvas.spellLevelA = GameCanvas.presetLevels[nr][5];
        GameCanvas.spellLevelB = GameCanvas.presetLevels[nr][6];
        GameCanvas.armorLevel = GameCanvas.presetLevels[nr][7];
        GameCanvas.companionLevel = GameCanvas.presetLevels[nr][8];

        GameCanvas.charLevel=GameCanvas.presetLevels[nr][2];
        GameCanvas.heroClass=GameCanvas.presetLevels[nr][1];
        GameCanvas.experience=LevelBuilder.triangleSum(GameCanvas.charLevel);
        
        GameCanvas.dodge = GameCanvas.presetLevels[nr][3];
        GameCanvas.baseDodge = GameCanvas.dodge;
        GameCanvas.currentDodge = GameCanvas.dodge;
        GameCanvas.accuracy = GameCanvas.presetLevels[nr][4];
        GameCanvas.baseAccuracy = GameCanvas.accuracy;
        GameCanvas.currentAccuracy = GameCanvas.accuracy;
        GameCanvas.mapsVisited = 0;
        GameCanvas.statPoints = 0;//stats
        LevelBuilder.initArrays();

        for (int i = 0; i < 20; i++) {
            GameCanvas.upgrades[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            GameCanvas.elementPoints[0][i] = 0;
            GameCanvas.elementPoints[1][i] = 0;
        }
        //gather existing spells
        for(int go=0;go<GameCanvas.spellLevelA-1;go++){
            // Each of the spellLevelA-1 passes reads the bonus entry at the preset level itself
            // and adds 5 points to that element, or to a random one for 99; spell B does the same
            // below.
            int t=GameCanvas.spellBonuses[(GameCanvas.heroClass-1)*28+GameCanvas.spellLevelA-1];

            if(t!=0){
                if(t==99) t=MainMidlet.randomInt(5)+1;
                GameCanvas.elementPoints[0][t-1]+=5;
            }
        }
        for(int go=0;go<GameCanvas.spellLevelB-1;go++){
            int t=GameCanvas.spellBonuses[(GameCanvas.heroClass-1)*28+GameCanvas.spellLevelB-1];

            if(t!=0){
                if(t==99) t=MainMidlet.randomInt(5)+1;
                GameCanvas.elementPoints[1][t-1]+=5;
            }
        }
        //load weapon

        GameCanvas.upgrades[0]=GameCanvas.presetLevels[nr][9];
        GameCanvas.upgrades[1]=GameCanvas.presetLevels[nr][12];
        GameCanvas.upgrades[2]=0;

        GameCanvas.upgrades[3]=GameCanvas.presetLevels[nr][10];
        GameCanvas.upgrades[4]=GameCanvas.presetLevels[nr][13];
        GameCanvas.upgrades[5]=0;

        GameCanvas.upgrades[6]=GameCanvas.presetLevels[nr][11];
        GameCanvas.upgrades[7]=GameCanvas.presetLevels[nr][14];
        GameCanvas.upgrades[8]=0;

        for (int i = 0; i < 20; i++) {
            GameCanvas.statPoints += GameCanvas.upgrades[i];
        }


        return GameCanvas.heroClass;
    }
    /**
     * Moves on after a level: upgrade slots not yet at the top level 14 open again so findFreeSlot
     * can offer them, and tier rises, which raises the steps pickSpawnIndex and pickSpawnType
     * give. Returns now+1.
     */
    public static int advanceLevel(int now) {
        int fwd=now+1;

        if(GameCanvas.spellLevelA!=14)GameCanvas.slotFilled[0]=false;
        if(GameCanvas.spellLevelB!=14)GameCanvas.slotFilled[1]=false;
        if(GameCanvas.armorLevel!=14)GameCanvas.slotFilled[2]=false;
        if(GameCanvas.companionLevel!=14)GameCanvas.slotFilled[3]=false;


        GameCanvas.tier++;

        return fwd;

    }
        
    /**
     * Maps 1..11 to itself and anything else, including 0 and 12..15, to 1; runScript passes its
     * 4-bit sound field through it.
     */
    public static int mapIndex(int nr) {
        int a = 1;
        if(nr==1)a = 0x01;
        if(nr==2)a = 0x02;
        if(nr==3)a = 0x03;
        if(nr==4)a = 0x04;
        if(nr==5)a = 0x05;
        if(nr==6)a = 0x06;
        if(nr==7)a = 0x07;
        if(nr==8)a = 0x08;
        if(nr==9)a = 0x09;
        if(nr==10)a = 0x0A;
        if(nr==11)a = 0x0B;
        return a;
    }

    /**
     * Rebuilds the event queues from the current levels. Slot 0 holds two entries, spell A and
     * spell B in the 1+spellMap form runEvent reads; slots 1 and 2 are emptied and get one entry
     * per non-zero upgrade, from upgrades 0, 3, 6 and 1, 4, 7. An upgrade at level n adds code
     * base+n-1, so class 1 with upgrades[0]=2 adds code 3. Positions past the new counts are reset
     * to 0.
     */
    public static void refreshSpawns() {
        GameCanvas.eventCount[1]=0;
        GameCanvas.eventCount[2]=0;

        // A heroClass outside 1..3 keeps the old slot-0 codes while the count is still set to 2.
        if (GameCanvas.heroClass == 1 || GameCanvas.heroClass == 2 || GameCanvas.heroClass == 3) {//add spells
            GameCanvas.eventQueue[0][0][0]=
            (short)(1+GameCanvas.spellMap[GameCanvas.heroClass-1][0][GameCanvas.spellLevelA-1]);
            GameCanvas.eventQueue[0][1][0]=
            (short)(1+GameCanvas.spellMap[GameCanvas.heroClass-1][1][GameCanvas.spellLevelB-1]);
        }
        
        GameCanvas.eventCount[0]=2;

        if(GameCanvas.heroClass==1){
            if(GameCanvas.upgrades[0]>0) addEntry(1,(2)+GameCanvas.upgrades[0]-1,1,100);
            if(GameCanvas.upgrades[3]>0) addEntry(1,(200)+GameCanvas.upgrades[3]-1,1,100);
            if(GameCanvas.upgrades[6]>0) addEntry(1,(5)+GameCanvas.upgrades[6]-1,1,100);
            if(GameCanvas.upgrades[1]>0) addEntry(2,(203)+GameCanvas.upgrades[1]-1,1,100);
            if(GameCanvas.upgrades[4]>0) addEntry(2,(206)+GameCanvas.upgrades[4]-1,1,100);
            if(GameCanvas.upgrades[7]>0) addEntry(2,(209)+GameCanvas.upgrades[7]-1,1,100);
        }

        if(GameCanvas.heroClass==2){
            if(GameCanvas.upgrades[0]>0) addEntry(1,(8)+GameCanvas.upgrades[0]-1,1,100);
            if(GameCanvas.upgrades[3]>0) addEntry(1,(11)+GameCanvas.upgrades[3]-1,1,100);
            if(GameCanvas.upgrades[6]>0) addEntry(1,(14)+GameCanvas.upgrades[6]-1,1,100);
            if(GameCanvas.upgrades[1]>0) addEntry(2,(212)+GameCanvas.upgrades[1]-1,1,100);
            if(GameCanvas.upgrades[4]>0) addEntry(2,(215)+GameCanvas.upgrades[4]-1,1,100);
            if(GameCanvas.upgrades[7]>0) addEntry(2,(17)+GameCanvas.upgrades[7]-1,1,100);
        }
        if(GameCanvas.heroClass==3){
            if(GameCanvas.upgrades[0]>0) addEntry(1,(20)+GameCanvas.upgrades[0]-1,1,100);
            if(GameCanvas.upgrades[3]>0) addEntry(1,(23)+GameCanvas.upgrades[3]-1,1,100);
            if(GameCanvas.upgrades[6]>0) addEntry(1,(26)+GameCanvas.upgrades[6]-1,1,100);
            if(GameCanvas.upgrades[1]>0) addEntry(2,(218)+GameCanvas.upgrades[1]-1,1,100);
            if(GameCanvas.upgrades[4]>0) addEntry(2,(29)+GameCanvas.upgrades[4]-1,1,100);
            if(GameCanvas.upgrades[7]>0) addEntry(2,(221)+GameCanvas.upgrades[7]-1,1,100);
        }


        if (GameCanvas.eventPos[1] >= GameCanvas.eventCount[1]) {//reset
            GameCanvas.eventPos[1] = 0;
        }
        if (GameCanvas.eventPos[2] >= GameCanvas.eventCount[2]) {//reset
            GameCanvas.eventPos[2] = 0;
        }

    }
    

    // a jingle (the clips whose chain is 99) has ended: the level's music goes on
    public static void onSoundEnd(){
        playPendingSound();
    }

    /**
     * Plays pendingMusic when progress flag 1 is set; runScript fills pendingMusic through
     * mapIndex.
     */
    public static void playPendingSound(){
        MainMidlet.hasProgressFlag(3);
        if(MainMidlet.hasProgressFlag(1)){
            MainMidlet.triggerSound(GameCanvas.pendingMusic);
        }
    }
    
    /**
     * After a battle the queues are rebuilt before switching to state 81.
     */
    public static void endTurn(boolean doneBattle){
        if(doneBattle) refreshSpawns();
        GameCanvas.setState(81);
    }
    /**
     * Resets the cursor and hint state and sets both borders to 2*3/2=3 pixels, with the panel
     * starting one border down and two borders in.
     */
    public static void resetCursor(int frames){
        GameCanvas.cursorRow=0;
        GameCanvas.cursorCol=0;
        GameCanvas.hintVisible=0;
        GameCanvas.cursorFlag=0;
        GameCanvas.borderY=2*scaleNum/scaleDen;
        GameCanvas.borderX=2*scaleNum/scaleDen;
        GameCanvas.panelTop=GameCanvas.borderY;
        GameCanvas.panelLeft=GameCanvas.borderX*2;
    }
    
    /**
     * Lays out the selection panel top to bottom from the borders resetCursor set: tab, arrow row,
     * info box, text box and list, each top computed from the one above, then shows the title for
     * the current phase and the name of the first entry. With borders of 3 and line height 16,
     * rowHeight is 22 and listTop is arrowTop+28.
     */
    public static void layoutPanel(int mode){
        GameCanvas.textStyle = new int[7];
        GameCanvas.textStyle[0] = 20;//font
        GameCanvas.textStyle[4] = 0;//x
        GameCanvas.textStyle[3] = 2;//space
        GameCanvas.textStyle[5] = 0;//color
        GameCanvas.textStyle[6] = 0;//BackColor

        GameCanvas.infoStyle = new int[7];
        GameCanvas.infoStyle[0] = 20;//font
        GameCanvas.infoStyle[4] = 0;//x
        GameCanvas.infoStyle[3] = 2;//space
        GameCanvas.infoStyle[5] = 0xffffff;//color
        GameCanvas.infoStyle[6] = 0xffffff;//BackColor

        GameCanvas.panelWidth=GameCanvas.screenWidth-4*GameCanvas.borderX;
        GameCanvas.tabHeight=MainMidlet.spriteData[2513];

        GameCanvas.arrowLeft=MainMidlet.spriteData[29];
        GameCanvas.arrowBottom=GameCanvas.screenHeight-MainMidlet.spriteData[29];

        GameCanvas.arrowTop=GameCanvas.panelTop+GameCanvas.tabHeight+GameCanvas.borderY;
        GameCanvas.arrowWidth=GameCanvas.panelWidth-4*GameCanvas.borderX;
        GameCanvas.listLeft=GameCanvas.panelLeft+GameCanvas.borderX*2;
        GameCanvas.rowHeight=MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;//default heights

        GameCanvas.infoBoxX=GameCanvas.listLeft+GameCanvas.borderX;
        GameCanvas.infoBoxY=GameCanvas.arrowTop+GameCanvas.borderY;
        GameCanvas.infoBoxWidth=GameCanvas.arrowWidth-2*GameCanvas.borderX;
        GameCanvas.infoBoxHeight=GameCanvas.rowHeight;

        GameCanvas.textBoxHeight=MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;//LOGS
        GameCanvas.textBoxWidth=GameCanvas.arrowWidth-4*GameCanvas.borderX;

        GameCanvas.listTop=GameCanvas.arrowTop+GameCanvas.rowHeight+2*GameCanvas.borderY;
        GameCanvas.listHeight=GameCanvas.arrowBottom-GameCanvas.listTop-GameCanvas.borderY;
        GameCanvas.infoHeight=MainMidlet.getLineHeight(2)*2+7*GameCanvas.borderY;
        // The info area is raised to spriteData[2657] when the text lines would make it shorter.
        if(GameCanvas.infoHeight<MainMidlet.spriteData[2657]) GameCanvas.infoHeight=MainMidlet.spriteData[2657];

            GameCanvas.infoBottom=GameCanvas.infoHeight+MainMidlet.getLineHeight(2)+4*GameCanvas.borderY;
            if(getPhase()==1)showTitle(196689);
            if(getPhase()==2)showTitle(196688);
            if(getPhase()==3){
                if(mode==0) showTitle(163);
                if(mode==1) showTitle(196691);
            }
            showItemName(0);
            GameCanvas.selectedIndex=0;
    }

    public static int getPhase(){return GameCanvas.phase;}
    
    /**
     * Sets phase and fills the selection groups it shows. Phases 1 and 2 show one group of the
     * three party members, owned by 0 or 1; phase 3 shows two groups: the first nine presets that
     * are unlocked and of class 1..3, with ids i+10 so they differ from party kinds, and then the
     * party.
     */
    public static void setPhase(int p){
        GameCanvas.phase=p;
        if(p==1){
            GameCanvas.groupCount=1;
            GameCanvas.groupOwner[0]=0;
            GameCanvas.groupMode[0]=0;
            GameCanvas.groupSize[0]=3;
            for(int i=0;i<GameCanvas.groupSize[0];i++){
                GameCanvas.groupKinds[0][i]=GameCanvas.partyKinds[i];
                GameCanvas.groupIds[0][i]=GameCanvas.partyKinds[i];
                GameCanvas.groupLevels[0][i]=GameCanvas.partyLevels[i];
            }

        }
        if(p==2){
            GameCanvas.groupCount=1;
            GameCanvas.groupOwner[0]=1;
            GameCanvas.groupMode[0]=1;
            GameCanvas.groupSize[0]=3;
            for(int i=0;i<GameCanvas.groupSize[0];i++){
                GameCanvas.groupKinds[0][i]=GameCanvas.partyKinds[i];
                GameCanvas.groupIds[0][i]=GameCanvas.partyKinds[i];
                GameCanvas.groupLevels[0][i]=GameCanvas.partyLevels[i];
            }
        }
        if(p==3){
            GameCanvas.groupCount=1;
            GameCanvas.groupOwner[0]=2;
            GameCanvas.groupMode[0]=2;
            GameCanvas.groupSize[0]=0;
            for(int i=0;i<9;i++) {
                boolean ok=false;
                // A preset whose column 0 is 1 is available from the start; a higher value v needs
                // unlockedLevels[v-2] to be 1.
                if(GameCanvas.presetLevels[i][0]>1&&GameCanvas.unlockedLevels[GameCanvas.presetLevels[i][0]-2]==1) ok=true;
                if((GameCanvas.presetLevels[i][0]==1||ok)&&
                        (GameCanvas.presetLevels[i][1]==1||GameCanvas.presetLevels[i][1]==2||GameCanvas.presetLevels[i][1]==3)){
                    GameCanvas.groupKinds[0][GameCanvas.groupSize[0]]= GameCanvas.presetLevels[i][1];
                    GameCanvas.groupIds[0][GameCanvas.groupSize[0]]= (short)(i+10);
                    GameCanvas.groupLevels[0][GameCanvas.groupSize[0]]= GameCanvas.presetLevels[i][2];
                    GameCanvas.groupSize[0]++;
                }
            }

            GameCanvas.groupCount++;
            GameCanvas.groupOwner[1]=3;
            GameCanvas.groupMode[1]=2;
            GameCanvas.groupSize[1]=3;
            for(int i=0;i<GameCanvas.groupSize[1];i++){
                GameCanvas.groupKinds[1][i]=GameCanvas.partyKinds[i];
                GameCanvas.groupIds[1][i]=GameCanvas.partyKinds[i];
                GameCanvas.groupLevels[1][i]=GameCanvas.partyLevels[i];
            }
        }
    }

    /**
     * Fills the main text box, sized to the list area, with text nr.
     */
    public static void showLabel(int nr) {
        GameCanvas.textBoxMain = null;
        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.arrowWidth - 2 * GameCanvas.borderX,
                GameCanvas.listHeight - 2 * GameCanvas.borderY, 0, 0xbe, 0x0);
        String sh = MainMidlet.getText(nr);
        GameCanvas.appendText(GameCanvas.textBoxMain, sh, GameCanvas.textStyle);
    }

    /**
     * Rebuilds the info box with title text nr, indented 2*3/2=3 pixels.
     */
    public static void showTitle(int nr){
        GameCanvas.textBoxInfo = null;
        GameCanvas.textBoxInfo = GameCanvas.createTextBox(GameCanvas.infoBoxWidth,
                GameCanvas.infoBoxHeight, 5, 0, 10);
        String sh = MainMidlet.getText(nr) + "   ";
        GameCanvas.appendText(GameCanvas.textBoxInfo, sh, GameCanvas.infoStyle);
        GameCanvas.setTextPosition(GameCanvas.textBoxInfo, 2*scaleNum/scaleDen, 0);

    }
    
    /**
     * Shows the name for kind 0..3 of entry f in the group at cursorRow; any other kind shows only
     * the padding.
     */
    public static void showItemName(int f) {
        String name = "";
        if(GameCanvas.groupKinds[GameCanvas.cursorRow][f]==0) name=MainMidlet.getText(196687);
        if(GameCanvas.groupKinds[GameCanvas.cursorRow][f]==1) name=MainMidlet.getText(21);
        if(GameCanvas.groupKinds[GameCanvas.cursorRow][f]==2) name=MainMidlet.getText(22);
        if(GameCanvas.groupKinds[GameCanvas.cursorRow][f]==3) name=MainMidlet.getText(23);
        
        GameCanvas.textBoxMain = null;
        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth,
                GameCanvas.textBoxHeight, 5, 0, 10);
        String sh = name + "   ";
        GameCanvas.appendText(GameCanvas.textBoxMain, sh, GameCanvas.textStyle);
        GameCanvas.setTextPosition(GameCanvas.textBoxMain, 2*scaleNum/scaleDen, 0);
    }

    /**
     * Runs the current step of script scriptId. Each step is two shorts: the first is 480 at the
     * end of the script, otherwise its low 5 bits and bits 5..8 choose text and portrait for
     * showScriptText; the second holds a camera code in its low 5 bits, a sound in bits 5..8 and
     * flags for applyScriptFlags. The camera code picks objects to move to, falling back to the
     * player; the step then advances and its text is shown.
     */
    public static void runScript() {
        GameCanvas.textStyle = new int[7];
        GameCanvas.textStyle[0] = 1;//font
        GameCanvas.textStyle[4] = 0;//x
        GameCanvas.textStyle[3] = 2;//space
        GameCanvas.textStyle[5] = 0;//color
        GameCanvas.textStyle[6] = 0;//BackColor

        // At the end marker, unless an ending is already under way, the script starts its ending
        // with a delay of 16 when gamePhase is 3 or is marked done; the camera returns to the
        // player and the clock is restored from the time startScript saved.
        if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2] == 480) {
            if (GameCanvas.scriptEnding == false) {
                if (GameCanvas.gamePhase == 3) {
                    GameCanvas.scriptEnding = true;
                    GameCanvas.endDelay = 16;
                } else {
                    GameCanvas.scriptDone = true;
                }
                GameCanvas.cameraTargetX[0] = (short)(GameCanvas.playerX + MainMidlet.spriteData[GameCanvas.playerImage * 12 + 4] / 2 - GameCanvas.screenWidth / 2);
                GameCanvas.cameraTargetY[0] = (short)(GameCanvas.playerY + MainMidlet.spriteData[GameCanvas.playerImage * 12 + 5] / 2 - GameCanvas.viewHeight / 2);
                GameCanvas.cameraTargetCount = 1;
                GameCanvas.currentTime = GameCanvas.savedTime;
            }
        } else {
            GameCanvas.cameraIndex = 0;
            GameCanvas.cameraTargetCount = 1;
            GameCanvas.cameraSpeed = 5;
            GameCanvas.cameraTargetX[0] = 0;
            GameCanvas.cameraTargetY[0] = 0;
            // Example second word 69: code 69&31=5 and sound (69&480)/32=2.
            int code = GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] & 31;
            int sound = (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] & (15 * 32)) / 32;
            if (code == 0) {
                GameCanvas.cameraTargetX[0] = (short)(GameCanvas.playerX + MainMidlet.spriteData[GameCanvas.playerImage * 12 + 4] / 2 - GameCanvas.screenWidth / 2);
                GameCanvas.cameraTargetY[0] = (short)(GameCanvas.playerY + MainMidlet.spriteData[GameCanvas.playerImage * 12 + 5] / 2 - GameCanvas.viewHeight / 2);
            }
            if ((code >= 1 && code <= 4)
                    || (code >= 18 && code <= 20)
                    ) {
                // Codes 1..4 and 18..20 select a tower index chara; the camera looks first for a
                // live tower sprite of kind 10+chara, then for a unit tagged 64 in column 20 whose
                // type equals towerCharIds[chara].
                int found = 0;
                int chara = 0;
                if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] == 1) chara = 2;
                if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] == 2) chara = 4;
                if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] == 3) chara = 3;
                if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] == 4) chara = 5;
                if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] == 18) chara = 0;
                if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] == 20) chara = 6;
                if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2 + 1] == 19) chara = 1;
                for (int i = 0; i < 200; i++) {
                    if (GameCanvas.sprites[i][2] == (10 + chara)) {
                        if (GameCanvas.sprites[i][4] != 0) {
                            // Camera targets are top-left view positions, so half the screen width
                            // and view height are subtracted to centre the object; with several
                            // matches the last one found wins.
                            GameCanvas.cameraTargetX[0] = (short)(GameCanvas.sprites[i][0] - GameCanvas.screenWidth / 2);
                            GameCanvas.cameraTargetY[0] = (short)(GameCanvas.sprites[i][1] - GameCanvas.viewHeight / 2);
                            found = 1;
                        }
                        
                    }
                }
                if (found == 0) {
                    for (int i = 0; i < GameCanvas.unitCount+10; i++) {
                        if(GameCanvas.units[i][20]==64)
                        if (GameCanvas.units[i][2] == GameCanvas.towerCharIds[chara]) {
                            GameCanvas.cameraTargetX[0] = (short)(GameCanvas.units[i][0] + GameLogic.getHalfWidthOf(GameCanvas.units[i][2]) - GameCanvas.screenWidth / 2);
                            GameCanvas.cameraTargetY[0] = (short)(GameCanvas.units[i][1] + GameLogic.getAltItemIndex(GameCanvas.units[i][2]) - GameCanvas.viewHeight / 2);
                            found = 1;
                        }
                    }
                }
                if (found == 0) {
                    GameCanvas.cameraTargetCount=0;
                }
            }
            
            // Code 9 follows units whose char type column 1 is above 0 and whose column 13 is
            // non-zero; code 15 also accepts column 1 equal to 0.
            if (code == 9) {
                boolean found=false;
                for (int i = 0; i < GameCanvas.unitCount+10; i++) {
                    if(GameCanvas.units[i][2]>0)
                    if(GameCanvas.charTypes[GameCanvas.charDefs[(GameCanvas.units[i][2]-1)][0]-1][1]>0)
                    if(GameCanvas.units[i][13]!=0){
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.units[i][0] + GameLogic.getHalfWidthOf(GameCanvas.units[i][2]) - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.units[i][1] + GameLogic.getAltItemIndex(GameCanvas.units[i][2]) - GameCanvas.viewHeight / 2);
                        found=true;
                    }
                }
                if(!found) GameCanvas.cameraTargetCount=0;
            }
            if (code == 15) {
                boolean found=false;
                for (int i = 0; i < GameCanvas.unitCount+10; i++) {
                    if(GameCanvas.units[i][2]>0)
                    if(GameCanvas.charTypes[GameCanvas.charDefs[(GameCanvas.units[i][2]-1)][0]-1][1]>=0)
                    if(GameCanvas.units[i][13]!=0){
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.units[i][0] + GameLogic.getHalfWidthOf(GameCanvas.units[i][2]) - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.units[i][1] + GameLogic.getAltItemIndex(GameCanvas.units[i][2]) - GameCanvas.viewHeight / 2);
                        found=true;
                    }
                }
                if(!found) GameCanvas.cameraTargetCount=0;
            }
            // Code 11 centres on a gate marker (kinds 200..215); code 10 queues every marker as
            // its own camera target, and cameraTargetX holds 10.
            if (code == 11) {
                boolean sh=false;
                for (int i = 0; i < 200; i++) {
                    if (GameCanvas.sprites[i][2] >= 200 && GameCanvas.sprites[i][2] <= 215) {
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.sprites[i][0] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.sprites[i][1] - GameCanvas.viewHeight / 2);
                        sh=true;
                    }
                }
                if(!sh) GameCanvas.cameraTargetCount=0;
            }
            if (code == 10) {
                int it=0;
                for (int i = 0; i < 200; i++) {
                    if (GameCanvas.sprites[i][2] >= 200 && GameCanvas.sprites[i][2] <= 215) {
                        GameCanvas.cameraTargetX[it] = (short)(GameCanvas.sprites[i][0] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[it] = (short)(GameCanvas.sprites[i][1] - GameCanvas.viewHeight / 2);
                        it++;
                    }
                }
                GameCanvas.cameraTargetCount=(short)it;
            }
            // Codes 7, 8 and 17 centre on the barrier (90), the placed item (91) and the gate
            // (92), and code 13 on a spawnRandom sprite (100..109); for 7, 8 and 17 the target
            // stays at 0,0 when no such sprite exists.
            if (code == 7) {
                for (int i = 0; i < 200; i++) {
                    if (GameCanvas.sprites[i][2] == 90) {
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.sprites[i][0] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.sprites[i][1] - GameCanvas.viewHeight / 2);
                    }
                }
            }
            if (code == 8) {
                for (int i = 0; i < 200; i++) {
                    if (GameCanvas.sprites[i][2] == 91) {
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.sprites[i][0] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.sprites[i][1] - GameCanvas.viewHeight / 2);
                    }
                }
            }
              
            if (code == 17) {//GATE
                    for (int i = 0; i < 200; i++) {
                        if (GameCanvas.sprites[i][2] == 92) {
                            GameCanvas.cameraTargetX[0] = (short)(GameCanvas.sprites[i][0] - GameCanvas.screenWidth / 2);
                            GameCanvas.cameraTargetY[0] = (short)(GameCanvas.sprites[i][1] - GameCanvas.viewHeight / 2);
                    }
                }
            }
            if (code == 13) {
                boolean found=false;
                    for (int i = 0; i < 200; i++) {
                    if (GameCanvas.sprites[i][2] >= 100&&GameCanvas.sprites[i][2]<=109) {
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.sprites[i][0] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.sprites[i][1] - GameCanvas.viewHeight / 2);
                        found=true;
                    }

                    }
                    if(!found) GameCanvas.cameraTargetCount=0;
            }
            // Codes 12, 14 and 16 use live interactives: 12 one of kind 10..17, 14 an NPC of kind
            // 1, and 16 every NPC as a list of targets.
            if (code == 12) {
                boolean found=false;
                for (int i = 0; i < 100; i++) {
                    if(GameCanvas.interactives[i][7]!=0&&GameCanvas.interactives[i][0]>=10&&GameCanvas.interactives[i][0]<=17){
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.interactives[i][1] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.interactives[i][2] - GameCanvas.viewHeight / 2);
                        found=true;
                    }
                }
                if(!found) GameCanvas.cameraTargetCount=0;//nothing =off
            }
            if (code == 14) {
                boolean found=false;
                for (int i = 0; i < 100; i++) {
                    if(GameCanvas.interactives[i][7]!=0&&GameCanvas.interactives[i][0]==1){
                        GameCanvas.cameraTargetX[0] = (short)(GameCanvas.interactives[i][1] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[0] = (short)(GameCanvas.interactives[i][2] - GameCanvas.viewHeight / 2);
                        found=true;
                    }
                }
                if(!found) GameCanvas.cameraTargetCount=0;//nothing =off
            }
            if (code == 16) {
                int it=0;
                for (int i = 0; i < 100; i++) {
                    if(GameCanvas.interactives[i][7]!=0&&GameCanvas.interactives[i][0]==1){
                        GameCanvas.cameraTargetX[it] = (short)(GameCanvas.interactives[i][1] - GameCanvas.screenWidth / 2);
                        GameCanvas.cameraTargetY[it] = (short)(GameCanvas.interactives[i][2] - GameCanvas.viewHeight / 2);
                        it++;
                    }
                }
                GameCanvas.cameraTargetCount=(short)it;
            }
            // Any code that found nothing, or left the count at 0, falls back to centring on the
            // player.
            if (GameCanvas.cameraTargetCount == 0) {
                GameCanvas.cameraTargetX[0] = (short)(GameCanvas.playerX + MainMidlet.spriteData[GameCanvas.playerImage * 12 + 4] / 2 - GameCanvas.screenWidth / 2);
                GameCanvas.cameraTargetY[0] = (short)(GameCanvas.playerY + MainMidlet.spriteData[GameCanvas.playerImage * 12 + 5] / 2 - GameCanvas.viewHeight / 2);
                GameCanvas.cameraTargetCount = 1;
            }

            GameCanvas.cameraTimer = GameCanvas.cameraSpeed;
            if (GameCanvas.scripts[GameCanvas.scriptId - 1][GameCanvas.scriptStep * 2] == 480) {
                if (GameCanvas.gamePhase == 3) {
                    GameCanvas.scriptEnding = true;
                    GameCanvas.endDelay = 16;
                } else {
                    GameCanvas.scriptDone = true;
                }
            }
            // A sound field of 1..15 becomes pendingMusic through mapIndex and plays when progress
            // flag 1 is set.
            if (sound > 0) {
                GameCanvas.pendingMusic = mapIndex(sound);
                MainMidlet.hasProgressFlag(3);
                if(MainMidlet.hasProgressFlag(1)){
                    MainMidlet.refreshClips();
                    MainMidlet.triggerSound(GameCanvas.pendingMusic);
                }
            }
            // scriptStep now points past the step just run, which showScriptText and
            // applyScriptFlags read as scriptStep-1.
            GameCanvas.scriptStep++;

            showScriptText();
        }
    }

    /**
     * Shows the text of the step just run. Bits 5..8 of its first word choose the portrait: 1 uses
     * the hero's class, 2..8 fixed portraits, 0 and 9..15 leave it unchanged; the low 5 bits minus
     * 1 are added to the script's text base, so base 400 and word 3*32+4 give portrait 2 and text
     * 403.
     */
    public static void showScriptText() {
        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == 32) {
            GameCanvas.animatorIndex = GameCanvas.heroClass-1;
        }

        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == (2 * 32)) {
            GameCanvas.animatorIndex = 0;
        }
        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == (4 * 32)) {
            GameCanvas.animatorIndex = 1;
        }
        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == (3 * 32)) {
            GameCanvas.animatorIndex = 2;
        }
        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == (5 * 32)) {
            GameCanvas.animatorIndex = 5;
        }
        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == (8 * 32)) {
            GameCanvas.animatorIndex = 3;
        }
        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == (6 * 32)) {
            GameCanvas.animatorIndex = 4;
        }
        if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & (15 * 32)) == (7 * 32)) {
            GameCanvas.animatorIndex = 4;
        }
        int base=GameCanvas.scriptTextBase[GameCanvas.scriptId - 1];
        int frameCode=(GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2] & 31)-1+base;
        
        // The box fills the screen width minus two fixed-width frames and is 60-12=48 pixels high
        // inside the 60-pixel bar.
        GameCanvas.textBoxWidth=(short)(GameCanvas.screenWidth-MainMidlet.spriteData[2656]-MainMidlet.spriteData[2284]-(0*scaleNum/scaleDen));
        GameCanvas.textBarHeight=(short)(40*scaleNum/scaleDen);
        GameCanvas.textBoxHeight=(short)(GameCanvas.textBarHeight-8*scaleNum/scaleDen);
        GameCanvas.textBoxMain = null;
        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth,
            GameCanvas.textBoxHeight, 
                0, 0xbe, 0x0);
        GameCanvas.setTextPosition(GameCanvas.textBoxMain,0, 0);
        String sh=MainMidlet.getText(frameCode);
        GameCanvas.appendText(GameCanvas.textBoxMain, sh,  GameCanvas.textStyle);
    }

    
    /**
     * Applies the flag bits in the second word of the step just run. Bits 11..12 act on gate
     * sprite 93: value 1 opens a closed gate and reloads its timer to 30000, value 2 cuts a longer
     * timer to 10*fps. Bit 13 removes every tower sprite (kinds 10..16) in state 2 and puts each
     * marked unit tagged 0x40 into state 20 with a 10*fps timer, unless it is already in state 20.
     */
    public static void applyScriptFlags(){    
if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2+1] & (3 * 2048)) > 0) {
    int id=-1;
    for(int i=0;i<200;i++){
        if(GameCanvas.sprites[i][2]==93){
            id=i;
            i=200;
        }
    }
    if((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2+1] & (3 * 2048))==2048&&id>=0){
        //LOAD gate
            if(!GameCanvas.gateOpen){
                GameCanvas.sprites[id][3]=30000;
                GameCanvas.gateOpen=true;
            }
    }
    if((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2+1] & (3 * 2048))==2048*2&&id>=0){
        if(GameCanvas.sprites[id][3]>10*GameCanvas.fps)  GameCanvas.sprites[id][3]=(short)(10*GameCanvas.fps);
    }
}

if ((GameCanvas.scripts[GameCanvas.scriptId - 1][(GameCanvas.scriptStep - 1) * 2+1] & (8192)) == 8192) {
    for(int i=0;i<200;i++){
         if(GameCanvas.sprites[i][2]>=10&&GameCanvas.sprites[i][2]<17){
            if(GameCanvas.sprites[i][4]==2){
                GameCanvas.sprites[i][4]=0;//dead
                LevelBuilder.removeItem((short)(100+i));
            }
        }
    }
    for(int i=0;i<GameCanvas.markedCount;i++) if(GameCanvas.markedUnits[i][1]==0x40){
        short unit=GameCanvas.markedUnits[i][0];
        if(GameCanvas.units[unit][13]!=20){
            GameCanvas.units[unit][13]=20;
            GameCanvas.units[unit][11]=(short)(10*GameCanvas.fps);
        }
    }
}
    }

/**
 * Begins a script at step 0 with the running and pause flags set, saves currentTime so runScript's
 * end marker can restore it, and runs the first step at once.
 */
public static void startScript(){
    //-- begin script
    GameCanvas.scriptStep=0;
    GameCanvas.scriptRunning=true;
    GameCanvas.scriptPause=true;
    GameCanvas.scriptDone=false;
    GameCanvas.scriptTimer=0;

    GameCanvas.savedTime=GameCanvas.currentTime;
    runScript();
}


/**
 * Writes the menu steps of script 190 from step 1 on, leaving step 0 as it is: 546 when mod is
 * set, 547 when sy is set, 547+v when v is positive, then the 480 end marker. With mod set, sy
 * clear and v 2, steps 1, 2 and 3 become 546, 549 and 480. Only the first word of each step is
 * written.
 */
public static void setupChoices(
        boolean mod, boolean sy,//choices
        int v){
    int ix=1;
    if(mod){
        GameCanvas.scripts[190][ix*2]=546;
        ix++;
        }
    if(sy){
        GameCanvas.scripts[190][ix*2]=547;
        ix++;
        }
    if(v>0){
            GameCanvas.scripts[190][ix*2]=(short)(547+v);
            ix++;
        }
    GameCanvas.scripts[190][ix*2]=480;
}

/**
 * Lays out the shop screen from fixed heights: the height left after tab, title, three rows,
 * footer and button is split into six gaps, so 60 spare pixels give gaps of 10. The column width
 * is the panel plus two borders minus the icon, divided by three.
 */
public static void layoutShop(int a,int b) {
        GameCanvas.textStyle = new int[7];
        GameCanvas.textStyle[0] = 17;//font
        GameCanvas.textStyle[4] = 0;//x
        GameCanvas.textStyle[3] = 2;//space
        GameCanvas.textStyle[5] = 0xffffff;//color
        GameCanvas.textStyle[6] = 0;//BackColor

        GameCanvas.infoStyle = new int[7];
        GameCanvas.infoStyle[0] = 17;//font
        GameCanvas.infoStyle[4] = 0;//x
        GameCanvas.infoStyle[3] = 2;//space
        GameCanvas.infoStyle[5] = 0;//color
        GameCanvas.infoStyle[6] = 0;//BackColor

        GameCanvas.cursorRow=a;
        GameCanvas.cursorCol=b;
        GameCanvas.hintVisible=0;
        GameCanvas.cursorFlag=0;
                GameCanvas.shopBorderY=2*scaleNum/scaleDen;
                GameCanvas.shopBorderX=2*scaleNum/scaleDen;

        GameCanvas.shopSpare=0;

        GameCanvas.panelTop=GameCanvas.shopBorderY;
        GameCanvas.panelLeft=GameCanvas.shopBorderX*2;
        GameCanvas.panelWidth=GameCanvas.screenWidth-4*GameCanvas.shopBorderX;
        GameCanvas.tabHeight=MainMidlet.spriteData[2513];
        
        GameCanvas.shopTabLeft=GameCanvas.panelLeft+GameCanvas.shopBorderX;

        GameCanvas.shopTabWidth=GameCanvas.panelWidth-2*GameCanvas.shopBorderX;
        GameCanvas.shopTitleHeight=MainMidlet.getLineHeight(2)+2*GameCanvas.shopBorderY;

        GameCanvas.shopRowHeight=MainMidlet.spriteData[2477];
        GameCanvas.shopIconWidth=MainMidlet.spriteData[2476];
        GameCanvas.shopIconLeft=GameCanvas.panelLeft;
        GameCanvas.shopColumnWidth=(GameCanvas.panelWidth+GameCanvas.shopBorderX*2-GameCanvas.shopIconWidth)/3;
        GameCanvas.shopColumnLeft=GameCanvas.shopIconLeft+GameCanvas.shopIconWidth;
        GameCanvas.shopFooterHeight=MainMidlet.getLineHeight(2)+2*GameCanvas.shopBorderY;
        GameCanvas.buttonHeight=MainMidlet.spriteData[29];
        //remaining height, split between the rows:
        GameCanvas.shopSpare=GameCanvas.screenHeight-GameCanvas.tabHeight-GameCanvas.shopTitleHeight-GameCanvas.shopRowHeight*3-GameCanvas.shopFooterHeight-GameCanvas.buttonHeight;
        GameCanvas.shopGap=GameCanvas.shopSpare/6;

        GameCanvas.shopTitleTop=GameCanvas.panelTop+GameCanvas.tabHeight+GameCanvas.shopGap;

        GameCanvas.shopRowsTop=GameCanvas.shopTitleTop+GameCanvas.shopTitleHeight+GameCanvas.shopGap;

        GameCanvas.shopRowsBottom=GameCanvas.shopRowsTop+3*(GameCanvas.shopRowHeight+GameCanvas.shopGap);

        GameCanvas.infoBoxX=GameCanvas.shopIconLeft+GameCanvas.shopIconWidth+GameCanvas.shopBorderX*2;
        GameCanvas.infoBoxY=GameCanvas.shopRowsTop+GameCanvas.shopBorderY;
        GameCanvas.infoBoxWidth=GameCanvas.panelLeft+GameCanvas.panelWidth-2*GameCanvas.shopBorderX-GameCanvas.infoBoxX;
        // The info box spans the three rows and their gaps minus three border widths.
        GameCanvas.infoBoxHeight=3*(GameCanvas.shopRowHeight+GameCanvas.shopGap)-3*GameCanvas.shopBorderX;

        GameCanvas.textBoxX=GameCanvas.shopTabLeft+GameCanvas.shopBorderX;
        GameCanvas.textBoxY=GameCanvas.shopTitleTop+GameCanvas.shopBorderY;
        GameCanvas.textBoxHeight=MainMidlet.getLineHeight(2)+2*scaleNum/scaleDen;
        GameCanvas.textBoxWidth=GameCanvas.shopTabWidth-GameCanvas.shopBorderX*2;
        // Shows the name of the item under the given cursor position.
        showShopItem(GameCanvas.cursorRow,GameCanvas.cursorCol);
    }

/**
 * Shows a hint for category cat and sets hintVisible: category 3 shows it, categories 1 and 2 only
 * while their three upgrades (0..2 or 3..5) sum to less than 6, and category 0 hides it.
 */
public static void showShopHint(int cat, int idx){
    
      if (cat == 3) {
          showShopLabel(65659);
          GameCanvas.hintVisible=1;
      }
      if (cat == 0) {
          GameCanvas.hintVisible=0;
      }
      if (cat == 1) {
            if (GameCanvas.upgrades[0]
                    + GameCanvas.upgrades[1]
                    + GameCanvas.upgrades[2] < 6) {
                showShopLabel(65660);
                GameCanvas.hintVisible=1;
            }else GameCanvas.hintVisible=0;
        }
      if (cat == 2) {
            if (GameCanvas.upgrades[3]
                    + GameCanvas.upgrades[4]
                    + GameCanvas.upgrades[5] < 6) {
                showShopLabel(65661);
                GameCanvas.hintVisible=1;
            }else GameCanvas.hintVisible=0;
        }
    
}

/**
 * Rows 0..2 name an item from a block of nine texts per class, indexed row*3+column: class 2, row
 * 1, column 2 gives 65662+9+3+2. Any other row shows text 162.
 */
public static void showShopItem(int x, int y) {
        GameCanvas.textBoxMain = null;
        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth, GameCanvas.textBoxHeight,
                5, 0,
                0);
        GameCanvas.setTextPosition(GameCanvas.textBoxMain, 2*scaleNum/scaleDen, 0);
                String sc = "";
                if (x < 3) {
                    sc = MainMidlet.getText(65662+((GameCanvas.heroClass-1)*9)+(x*3)+(y));

                    }else sc=MainMidlet.getText(162);

        sc += "  ";
        GameCanvas.appendText(GameCanvas.textBoxMain, sc, GameCanvas.textStyle);
        
    }
/**
 * Rebuilds the info box with text txt.
 */
public static void showShopLabel(int txt) {
        GameCanvas.textBoxInfo = null;
        GameCanvas.textBoxInfo = GameCanvas.createTextBox(GameCanvas.infoBoxWidth,
                GameCanvas.infoBoxHeight, 
                0, 0xbe, 0x0);
        String sh = MainMidlet.getText(txt);//ITEM TXT
        GameCanvas.appendText(GameCanvas.textBoxInfo, sh, GameCanvas.infoStyle);
    }
    

    /**
     * Resets the cursor and the 3-pixel borders, then lays out menu page mode.
     */
    public static void layoutPanels(int mode) {
        GameCanvas.cursorRow=0;
        GameCanvas.cursorCol=0;
        GameCanvas.hintVisible=0;
        GameCanvas.cursorFlag=0;
                GameCanvas.borderY=2*scaleNum/scaleDen;
                GameCanvas.borderX=2*scaleNum/scaleDen;
        GameCanvas.panelTop=GameCanvas.borderY;
        GameCanvas.panelLeft=GameCanvas.borderX*2;
        LevelBuilder.layoutMenus(mode);

    }
    /**
     * Computes the y positions of menu page mode: 0 trade, 1 and 2 spell A and spell B, 3
     * companion and armor, each top built from the one above. Description boxes are sized by
     * wrapping their text first and multiplying the line count by the line height, and the extra
     * bonus text appears only at level 14. menuContentHeight ends as the page height from the
     * first top to the last bottom plus three borders.
     */
    public static void layoutMenus(int mode) {


        GameCanvas.textStyle = new int[7];
        GameCanvas.textStyle[0] = 1;//font
        GameCanvas.textStyle[4] = 0;//x
        GameCanvas.textStyle[3] = 2;//space
        GameCanvas.textStyle[5] = 0xffffff;//color
        GameCanvas.textStyle[6] = 0xffffff;//BackColor

        GameCanvas.infoStyle = new int[7];
        GameCanvas.infoStyle[0] = 1;//font
        GameCanvas.infoStyle[4] = 0;//x
        GameCanvas.infoStyle[3] = 2;//space
        GameCanvas.infoStyle[5] = 0xffffff;//color
        GameCanvas.infoStyle[6] = 0xffffff;//BackColor

        GameCanvas.panelWidth=GameCanvas.screenWidth-4*GameCanvas.borderX;
        GameCanvas.tabHeight=MainMidlet.spriteData[2513];


        GameCanvas.buttonHeight=MainMidlet.spriteData[29];
        GameCanvas.menuHeight=GameCanvas.screenHeight-(GameCanvas.panelTop+GameCanvas.tabHeight+GameCanvas.borderY*3+GameCanvas.buttonHeight);

                if(mode==0){
                    GameCanvas.tradeTitleTop=GameCanvas.panelTop+GameCanvas.tabHeight+GameCanvas.borderY;
                    GameCanvas.tradeArrowTop=GameCanvas.tradeTitleTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;

                    GameCanvas.tradeScrollTop=GameCanvas.tradeArrowTop+MainMidlet.getLineHeight(2)+GameCanvas.borderY;
                    GameCanvas.tradeLabelTop=GameCanvas.tradeScrollTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;
                    GameCanvas.tradeListTop=GameCanvas.tradeLabelTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;


                    GameCanvas.tradeButtonHeight=MainMidlet.getLineHeight(2)+4*GameCanvas.borderY;
                    GameCanvas.tradeLowerTop=GameCanvas.tradeListTop+MainMidlet.getLineHeight(2)+6*GameCanvas.borderY;
                    GameCanvas.tradeLowerLabelTop=GameCanvas.tradeLowerTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;
                    GameCanvas.tradeLowerHeight=MainMidlet.getLineHeight(2)+4*GameCanvas.borderY;
                    GameCanvas.tradeBottomTop=GameCanvas.tradeLowerLabelTop+MainMidlet.getLineHeight(2)+6*GameCanvas.borderY;
                    GameCanvas.tradeBottomLabelTop=GameCanvas.tradeBottomTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;
                    GameCanvas.tradeBottomHeight=MainMidlet.getLineHeight(2)+4*GameCanvas.borderY;
                    GameCanvas.menuContentHeight=GameCanvas.tradeBottomLabelTop+GameCanvas.tradeBottomHeight-GameCanvas.tradeTitleTop+GameCanvas.borderY*3;//SIZE
                }

                if(mode==1||mode==2){
                    GameCanvas.spellTop=GameCanvas.panelTop+GameCanvas.tabHeight+GameCanvas.borderY*2;
                    GameCanvas.spellBoxTop=GameCanvas.spellTop-GameCanvas.borderY;

                    GameCanvas.infoBoxX=GameCanvas.panelLeft+GameCanvas.borderX;
                    GameCanvas.infoBoxY=GameCanvas.spellBoxTop;
                    GameCanvas.infoBoxWidth=GameCanvas.panelWidth-2*GameCanvas.borderX;

                     String sc="";

                     if(mode==1) sc=MainMidlet.getText(65719 + ((GameCanvas.heroClass-1) * 28) + GameCanvas.spellLevelA - 1);
                     if(mode==2) sc=MainMidlet.getText(65733 + ((GameCanvas.heroClass-1) * 28) + GameCanvas.spellLevelB - 1);


                     // Wrapping first gives the line count, so a three-line description with line
                     // height 16 and borders of 3 gets a box 16*3+6=54 pixels high.
                     String[] result = MainMidlet.wrapText(sc,
                         GameCanvas.fonts[GameCanvas.infoStyle[3]], GameCanvas.infoBoxWidth, 0);
                         GameCanvas.infoBoxHeight=MainMidlet.getLineHeight(2)*result.length+2*GameCanvas.borderY;
                         result=null;

                        GameCanvas.textBoxInfo = null;
                        GameCanvas.textBoxInfo = GameCanvas.createTextBox(GameCanvas.infoBoxWidth,
                            GameCanvas.infoBoxHeight,
                            0, 0, 0);
                        GameCanvas.appendText(GameCanvas.textBoxInfo,
                            sc,
                            GameCanvas.infoStyle);


                    GameCanvas.spellIconTop=GameCanvas.spellTop+GameCanvas.infoBoxHeight;

                    GameCanvas.spellIconHeight=MainMidlet.spriteData[GameCanvas.selectedChar*12+5];

                    GameCanvas.spellNameTop=GameCanvas.spellIconTop+GameCanvas.spellIconHeight+GameCanvas.borderY;
                    GameCanvas.spellInfoTop=GameCanvas.spellNameTop+MainMidlet.getLineHeight(2)+GameCanvas.borderY;

                    GameCanvas.spellPointsTop=GameCanvas.spellInfoTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;
                    GameCanvas.spellPointsLabelTop=GameCanvas.spellPointsTop+GameCanvas.borderY;

                    GameCanvas.spellBarTop=GameCanvas.spellPointsLabelTop+MainMidlet.getLineHeight(2)+GameCanvas.borderY;

                    GameCanvas.barLabelHeight=MainMidlet.spriteData[2321];
                    GameCanvas.barWidth=MainMidlet.spriteData[2320];
                    GameCanvas.barTop=GameCanvas.spellBarTop+GameCanvas.barLabelHeight+GameCanvas.borderY;
                    GameCanvas.barTextHeight=MainMidlet.getLineHeight(2);
                    GameCanvas.barBlockHeight=MainMidlet.getLineHeight(2)+GameCanvas.barLabelHeight+GameCanvas.barTextHeight+GameCanvas.borderY*4;

                    GameCanvas.bonusTop=GameCanvas.spellPointsTop+GameCanvas.barBlockHeight+GameCanvas.borderY*2;
                    GameCanvas.bonusHeight=0;
                    if((mode==1&&GameCanvas.spellLevelA==14)
                            ||
                       (mode==2&&GameCanvas.spellLevelB==14)
                            ){
                        GameCanvas.textBoxX=GameCanvas.panelLeft+GameCanvas.borderX;
                        GameCanvas.textBoxWidth=GameCanvas.panelWidth-2*GameCanvas.borderX;
                        sc=MainMidlet.getText(196656+(mode-1)*3+GameCanvas.heroClass-1);

                        result = MainMidlet.wrapText(sc,
                            GameCanvas.fonts[GameCanvas.infoStyle[3]], GameCanvas.textBoxWidth, 0);
                            GameCanvas.bonusHeight=MainMidlet.getLineHeight(2)*result.length;
                            result=null;
                            GameCanvas.textBoxHeight=GameCanvas.bonusHeight+GameCanvas.borderY*2;
                            GameCanvas.textBoxY=GameCanvas.bonusTop-GameCanvas.borderY;

                            GameCanvas.textBoxMain = null;
                            GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth,
                                GameCanvas.textBoxHeight,
                                0, 0, 0);
                            GameCanvas.appendText(GameCanvas.textBoxMain,
                                sc,
                                GameCanvas.textStyle);
                    }

                    GameCanvas.menuContentHeight=GameCanvas.bonusTop+GameCanvas.bonusHeight-GameCanvas.spellTop+GameCanvas.borderY*3;

                }
                
                if(mode==3){

                GameCanvas.companionTop=GameCanvas.panelTop+GameCanvas.tabHeight+GameCanvas.borderY*2;
                GameCanvas.companionBoxTop=GameCanvas.companionTop-GameCanvas.borderY;

                GameCanvas.infoBoxX=GameCanvas.panelLeft+GameCanvas.borderX;
                GameCanvas.infoBoxY=GameCanvas.companionBoxTop;
                GameCanvas.infoBoxWidth=GameCanvas.panelWidth-2*GameCanvas.borderX;

                 String sc="";

                 sc=MainMidlet.getText(65581 + ((GameCanvas.heroClass-1) * 14) + GameCanvas.companionLevel - 1);
                 String[] result = MainMidlet.wrapText(sc,
                     GameCanvas.fonts[GameCanvas.infoStyle[3]], GameCanvas.infoBoxWidth, 0);
                     GameCanvas.infoBoxHeight=MainMidlet.getLineHeight(2)*result.length+2*GameCanvas.borderY;
                     result=null;

                    GameCanvas.textBoxInfo = null;
                    GameCanvas.textBoxInfo = GameCanvas.createTextBox(GameCanvas.infoBoxWidth,
                        GameCanvas.infoBoxHeight,
                        0, 0, 0);
                    GameCanvas.appendText(GameCanvas.textBoxInfo,
                        sc,
                        GameCanvas.infoStyle);

                GameCanvas.companionIconTop=GameCanvas.companionTop+GameCanvas.infoBoxHeight;

                GameCanvas.companionIconHeight=MainMidlet.spriteData[2477];
                GameCanvas.companionNameTop=GameCanvas.companionIconTop+GameCanvas.companionIconHeight+GameCanvas.borderY;

                GameCanvas.bonusTop=GameCanvas.companionNameTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;

                GameCanvas.bonusHeight=0;
                if(GameCanvas.companionLevel==14){
                    GameCanvas.textBoxX=GameCanvas.panelLeft+GameCanvas.borderX;
                    GameCanvas.textBoxWidth=GameCanvas.panelWidth-2*GameCanvas.borderX;
                    sc=MainMidlet.getText(196653+GameCanvas.heroClass-1);
                    
                    result = MainMidlet.wrapText(sc,
                        GameCanvas.fonts[GameCanvas.infoStyle[3]], GameCanvas.textBoxWidth, 0);
                        GameCanvas.bonusHeight=MainMidlet.getLineHeight(2)*result.length;
                        result=null;
                        GameCanvas.textBoxHeight=GameCanvas.bonusHeight+GameCanvas.borderY*2;
                        GameCanvas.textBoxY=GameCanvas.bonusTop-GameCanvas.borderY;

                        GameCanvas.textBoxMain = null;
                        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth,
                            GameCanvas.textBoxHeight,
                            0, 0, 0);
                        GameCanvas.appendText(GameCanvas.textBoxMain,
                            sc,
                            GameCanvas.textStyle);
                }

                // The armor block starts six borders below the companion block, after the
                // companion bonus text when there is one.
                GameCanvas.armorTop=GameCanvas.bonusTop+GameCanvas.bonusHeight+GameCanvas.borderY*6;


                sc=MainMidlet.getText(65539 + ((GameCanvas.heroClass-1) * 14) + GameCanvas.armorLevel - 1);
                result = MainMidlet.wrapText(sc,
                    GameCanvas.fonts[GameCanvas.infoStyle[3]], GameCanvas.infoBoxWidth, 0);
                    GameCanvas.armorBoxHeight=MainMidlet.getLineHeight(2)*result.length+2*GameCanvas.borderY;
                    result=null;

                   GameCanvas.textBoxArmor = null;
                   GameCanvas.textBoxArmor = GameCanvas.createTextBox(GameCanvas.infoBoxWidth,
                       GameCanvas.armorBoxHeight,
                       0, 0, 0);
                   GameCanvas.appendText(GameCanvas.textBoxArmor,
                       sc,
                       GameCanvas.infoStyle);

               GameCanvas.armorIconTop=GameCanvas.armorTop+GameCanvas.armorBoxHeight;

               GameCanvas.armorIconHeight=MainMidlet.spriteData[2477];

               GameCanvas.armorNameTop=GameCanvas.armorIconTop+GameCanvas.armorIconHeight+GameCanvas.borderY;

               GameCanvas.armorBonusTop=GameCanvas.armorNameTop+MainMidlet.getLineHeight(2)+2*GameCanvas.borderY;

               GameCanvas.armorBonusHeight=0;

               if(GameCanvas.armorLevel==14){
                   GameCanvas.textBoxX=GameCanvas.panelLeft+GameCanvas.borderX;
                   GameCanvas.textBoxWidth=GameCanvas.panelWidth-2*GameCanvas.borderX;
                   sc=MainMidlet.getText(196650+GameCanvas.heroClass-1);

                   result = MainMidlet.wrapText(sc,
                       GameCanvas.fonts[GameCanvas.infoStyle[3]], GameCanvas.textBoxWidth, 0);
                       GameCanvas.armorBonusHeight=MainMidlet.getLineHeight(2)*result.length;
                       result=null;
                       GameCanvas.textBoxHeight=GameCanvas.armorBonusHeight+GameCanvas.borderY*2;
                       GameCanvas.armorBonusY=GameCanvas.armorBonusTop-GameCanvas.borderY;

                       GameCanvas.textBoxBonus = null;
                       GameCanvas.textBoxBonus = GameCanvas.createTextBox(GameCanvas.textBoxWidth,
                           GameCanvas.textBoxHeight,
                           0, 0, 0);
                       GameCanvas.setTextPosition(GameCanvas.textBoxBonus,
                           0,
                           0);
                       GameCanvas.appendText(GameCanvas.textBoxBonus,
                           sc,
                           GameCanvas.textStyle);
               }

               GameCanvas.menuContentHeight=GameCanvas.armorBonusTop+GameCanvas.armorBonusHeight-GameCanvas.companionTop+GameCanvas.borderY*3;

                }

    }
    
    
    /**
     * Fills the main box with a white heading, two texts for nr joined by a comma, then the body
     * text 24+nr.
     */
    public static void showStatus(int nr){
        GameCanvas.textBoxMain = null;
        GameCanvas.textBoxMain = GameCanvas.createTextBox(GameCanvas.textBoxWidth,
                GameCanvas.textBoxHeight,
                0, 0xbe, 0x0);
        String sh = MainMidlet.getText(0x20006+nr) + ", "+
                MainMidlet.getText(21+nr) + "\n";
        GameCanvas.appendText(GameCanvas.textBoxMain, sh, GameCanvas.whiteStyle);
        sh = MainMidlet.getText(24+nr);//ITEM TXT
        GameCanvas.appendText(GameCanvas.textBoxMain, sh, GameCanvas.textStyle);
        
    }
    
    /**
     * Applies the fixed layout of level type: markRegion sets where enemies may be placed,
     * recordEntry reserves room-grid cells (type 0 records carve nothing and leave open ground),
     * and placeBarrier, placeItem, placeGate, placeTower, addRoomRecord and setRange add fixed
     * objects and drop rules. Coordinates are in tiles except for recordEntry, which takes room
     * cells. Types without a case set nothing, so initLevel's fallbacks apply.
     */
    public static void buildLevelLayout(int type) {
        // cx and cy are the map size; absolute coordinates such as 17 or 18 need a map wider than
        // the 15x15 that sudden mode uses, and sudden mode only runs type 0.
        int cx = GameCanvas.mapWidth;
        int cy = GameCanvas.mapHeight;
        
        if (type == 0) {
            // On a 15x15 map tiles 2..13 in both directions become valid, 144 tiles.
            markRegion(2, 2, cx - 2, cy - 2);
        }
        
        if (type == 1) {
            markRegion(2, 2, cx - 2, 10);
            markRegion(2, 10, 4, 14);
            markRegion(10, 10, 14, 14);
            placeBarrier(1, 1, 1);
        }
        if (type == 2) {
            placeItem(1, 17, 3);
            markRegion(5, 5, cx - 5, cy - 5);
            // Room cells (0,3) and (3,0) are kept free of random rooms: tiles 0..4 by 15..19 and
            // 15..19 by 0..4.
            recordEntry(0, 3, 0, 3, 0);
            recordEntry(3, 0, 3, 0, 0);
        }
        if (type == 3) {
            markRegion(5, 5, cx - 5, cy - 5);
            recordEntry(1, 1, 1, 1, 0);
            // A gate area over tiles 5..10 with mode 40 and count 0, its marker on tile (7,7).
            addRoomRecord(5, 5, 10, 10, 0, 40);
        }

        if (type == 4) {
            markRegion(2, 2, 13, 5);
            markRegion(2, 5, 5, 13);
            markRegion(10, 5, 13, 13);
            markRegion(5, 10, 10, 13);

            recordEntry(1, 1, 1, 1, 0);
            // Same as type 3 but with count 10000, stored as bytes 0 and 100.
            addRoomRecord(5, 5, 10, 10, 10000, 40);
        }
        
        if (type == 5) {
            markRegion(3, 3, cx - 3, 8);
            markRegion(7, 8, cx - 3, cy - 3);
        }
        if (type == 6) {
            markRegion(5, 3, 10, cy - 3);
            markRegion(10, 6, 15, cy - 3);
            markRegion(15, 3, cx - 3, cy - 3);
        }
        if (type == 7) {
            markRegion(2, 2, cx - 3, 5);
            markRegion(2, 5, 10, cy - 5);
            markRegion(2, 10, cx - 2, cy - 2);
        }
        if (type == 8) {
            markRegion(2, 2, cx - 2, 4);
            markRegion(6, 6, cx - 2, cy - 2);
        }
        if (type == 9) {
            placeBarrier(1, 7, 2);
            // A single column at x 2, rows 6 and 7.
            markRegion(2, 2 + 4, 2, 2 + 5);

            recordEntry(0, 1, 0, 1, 0);
            // Types 9..11 share a barrier and an open gate at (7,2) and differ only in their tower
            // pair: type 8 gives kind 13, 16 kind 14 and 4 kind 12.
            placeGate(7, 2, true);

            placeTower(8, 2, cy - 3);
            placeTower(16, 3, cy - 3);
        }
        if (type == 10) {
            placeBarrier(1, 7, 2);
            markRegion(2, 2 + 4, 2, 2 + 5);

            recordEntry(0, 1, 0, 1, 0);
            placeGate(7, 2, true);

            placeTower(4, 2, cy - 3);
            placeTower(16, 3, cy - 3);
        }
        if (type == 11) {
            placeBarrier(1, 7, 2);
            markRegion(2, 2 + 4, 2, 2 + 5);

            recordEntry(0, 1, 0, 1, 0);
            placeGate(7, 2, true);
            placeTower(8, 2, cy - 3);
            placeTower(4, 3, cy - 3);
        }
        if (type == 12) {
            placeItem(1, 12, 10);
            recordEntry(2, 2, 2, 2, 0);
            markRegion(5, 2, cx - 2, cy - 5);
            // Types 12..14 place two towers at (2,6) and (3,7), each type with a different pair.
            placeTower(8, 2, 6);
            placeTower(16, 3, 7);
        }
        if (type == 13) {
            placeItem(1, 12, 10);
            recordEntry(2, 2, 2, 2, 0);
            markRegion(5, 2, cx - 2, cy - 5);
            placeTower(4, 2, 6);
            placeTower(16, 3, 7);
        }
        if (type == 14) {
            placeItem(1, 12, 10);
            recordEntry(2, 2, 2, 2, 0);
            markRegion(5, 2, cx - 2, cy - 5);
            placeTower(8, 2, 6);
            placeTower(4, 3, 7);
        }

        if (type == 15) {
            markRegion(5, 2, cx - 2, cy - 5);
            recordEntry(0, 0, 0, 0, 0);
            recordEntry(2, 2, 2, 2, 0);
            // Two gate areas with mode 50 over tiles 2..6 and 10..14, markers on (4,4) and
            // (12,12).
            addRoomRecord(2, 2, 6, 6, 0, 50);
            addRoomRecord(10, 10, 14, 14, 0, 50);
        }
        
        if (type == 16) {
            placeItem(2, 17, 4);
            recordEntry(0, 3, 0, 3, 0);
            markRegion(4, 4, cx - 4, cy - 4);
            // Tower type 64 is kind 16.
            placeTower(64, 7, 7);
        }
        if (type == 17) {
            placeItem(2, 17, 4);
            recordEntry(0, 3, 0, 3, 0);
            markRegion(4, 4, cx - 4, cy - 4);
            placeTower(64, 7, 7);
        }
        if (type == 18) {
            placeItem(2, 17, 4);
            recordEntry(0, 3, 0, 3, 0);
            markRegion(4, 4, cx - 4, cy - 4);
            // Type 18 uses tower type 1, kind 10.
            placeTower(1, 7, 7);
        }

        if (type == 19) {
            markRegion(4, 4, cx - 4, cy - 4);
            recordEntry(1, 1, 2, 2, 0);
            placeGate(10, 8, false);
            // A closed gate at (10,8) and a gate area with count 5000, stored as 0 and 50.
            addRoomRecord(8, 8, 13, 13, 5000, 50);
        }

        if (type == 20) {
            markRegion(4, 4, cx - 4, cy - 4);
            // Enemy kinds 11..15 drop kind 217 at 50 percent, and tower type 32 (kind 15) stands
            // at (17,4).
            setRange(7, 75, 50);
            placeTower(32, 17, 4);
        }
        if (type == 21) {
            markRegion(2, 2, cx-2, cy-5);
            markRegion(5, 10, cx-2, cy-2);
        }

        if (type == 22) {
            markRegion(7,4,8,5);
            recordEntry(2,1,2,1,0);
            placeGate(8,13,true);
            placeTower(16, 6, 13);
            placeTower(8, 9, 11);
        }
        if (type == 23) {
            markRegion(7,4,8,5);
            recordEntry(2,1,2,1,0);
            placeGate(8,13,true);
            placeTower(16, 6, 13);
            placeTower(4, 9, 11);
        }
        if (type == 24) {
            markRegion(7,4,8,5);
            recordEntry(2,1,2,1,0);
            placeGate(8,13,true);
            placeTower(4, 6, 13);
            placeTower(8, 9, 11);
        }

        if (type == 25) {
            markRegion(2, 2, cx-2, 9);
            markRegion(2, 10, cx-6, cy-2);
        }

        if (type == 26) {
            placeBarrier(1, 12, 12);
            recordEntry(2, 2, 2, 2, 0);
            markRegion(2, 2, cx-2, cy-2);
            // setRange(0,85,50): kinds 21..25 drop kind 210 at 50 percent.
            setRange(0, 85, 50);
            placeTower(32, 12, 12);
        }

        if (type == 27) {
            markRegion(2,2,cx-2,5);
            markRegion(2,5,5,10);
            markRegion(10,5,cx-2,10);

            markRegion(2,10,cx-2,cy-2);

            recordEntry(1, 1, 1, 1, 0);
            addRoomRecord(6, 6, 9, 9, 10000, 50);
        }

        if (type == 28) {
            markRegion(2, 2, cx-2, cy-2);
            // Kinds 16..20 drop kind 213 at 10 percent.
            setRange(3, 80, 10);
            placeTower(32, 12, 12);
        }
        if (type == 29) {
            markRegion(2, 2, cx-2, 10);
            markRegion(2, 10, 10, cy-2);
        }
        if (type == 30) {
            placeBarrier(1, 6, 6);
            recordEntry(1, 1, 1, 1, 0);
            markRegion(2, 2, cx-2, cy-2);
            placeTower(32, 6, 6);
        }
    
        if (type == 31) {
            placeBarrier(1, 16, 4);
            recordEntry(0, 3, 0, 3, 0);
            markRegion(3, 3, cx-6, cy-3);
            markRegion(15, 6, cx-2, cy-2);
            placeGate(16,4,true);
            placeTower(16, 3, 18);
            placeTower(8, 5, 17);
        }
        
        if (type == 32) {
            placeBarrier(1, 16, 4);
            recordEntry(0, 3, 0, 3, 0);
            markRegion(3, 3, cx-6, cy-3);
            markRegion(15, 6, cx-2, cy-2);
            placeGate(16,4,true);
            placeTower(16, 3, 18);
            placeTower(4, 5, 17);
        }
        if (type == 33) {
            placeBarrier(1, 16, 4);
            recordEntry(0, 3, 0, 3, 0);
            markRegion(3, 3, cx-6, cy-3);
            markRegion(15, 6, cx-2, cy-2);
            placeGate(16,4,true);
            placeTower(8, 3, 18);
            placeTower(4, 5, 17);
        }
        if (type == 34) {
            placeBarrier(1, 14, 14);
            markRegion(4, 4, cx-4, 11);
            markRegion(4, 10, 11, cy-2);
            markRegion(13, 10, cx-3, 15);
            markRegion(10, 15, cx-3, cy-3);
            recordEntry(2, 2, 2, 2, 0);
            addRoomRecord(10, 10, 15, 15, 5000, 50);
        }
        if (type == 35) {
            placeItem(1, 14, 4);
            recordEntry(0, 2, 1, 3, 0);
            recordEntry(1, 0, 2, 1, 0);
            markRegion(4, 2, 9, cy-3);
            markRegion(9, 5, 15, cy-3);
            markRegion(15, 6, cx-2, cy-3);
            placeTower(8, 3, 17);
        }
        if (type == 36) {
            placeItem(1, 14, 4);
            recordEntry(0, 2, 1, 3, 0);
            recordEntry(1, 0, 2, 1, 0);
            markRegion(4, 2, 9, cy-3);
            markRegion(9, 5, 15, cy-3);
            markRegion(15, 6, cx-2, cy-3);
            placeTower(4, 3, 17);
        }
        if (type == 37) {
            placeItem(1, 14, 4);
            recordEntry(0, 2, 1, 3, 0);
            recordEntry(1, 0, 2, 1, 0);
            markRegion(4, 2, 9, cy-3);
            markRegion(9, 5, 15, cy-3);
            markRegion(15, 6, cx-2, cy-3);
            placeTower(8, 3, 17);
        }

        if (type == 38) {
            markRegion(5, 5, cx - 5, cy - 5);
        }

        if (type == 39) {
            markRegion(5, 5, cx - 5, cy - 5);
            placeTower(32,17,8);
            // setRange(1,75,5): kinds 11..15 drop kind 211 at 5 percent.
            setRange(1,75,5);
        }
        if (type == 40) {
            markRegion(5, 5, cx - 5, cy - 5);
            recordEntry(1,1,1,1,0);
            recordEntry(0, 2, 0,2,0);
            addRoomRecord(5,5,10,10,0,50);
            addRoomRecord(10,3, 15,8, 5000, 50);
        }

        if (type == 41) {
            markRegion(5, 5, cx - 5, cy - 5);
            placeTower(32,3,12);
        }
        if (type == 42) {
            markRegion(5, 5, 10,10);
            recordEntry(0,1,0,1,0);
            placeGate(5,3,true);
        }
        if (type == 43) {
            markRegion(5, 5, cx - 5, cy - 5);
        }
        if (type == 44) {
            markRegion(5, 5, cx - 5, cy - 5);
            addRoomRecord(9,9,14,14,0,50);
            recordEntry(2,2,2,2,0);
        }
        if (type == 45) {
            markRegion(5, 5, cx - 5, cy - 5);
        }
        if (type == 46) {
            markRegion(5, 5, cx - 5, cy - 5);
            // Kinds 31..35 drop kind 214 at 50 percent.
            setRange(4,95,50);
        }
        if (type == 47) {
            markRegion(4, 4, cx-4, 10);
            markRegion(5, 10, cx-4, 15);
            markRegion(4, 15, cx-4, cy-3);

            recordEntry(0, 0, 0,0,0);
            recordEntry(2, 2, 2,2,0);
            recordEntry(3, 1, 3,1,0);
           
            addRoomRecord(3, 3, 6, 6, 5000, 50);
            addRoomRecord(12, 10, 17, 15, 5000, 50);
            addRoomRecord(5, 14, 10, 17, 5000, 50);
        }

        if (type == 48) {
            placeBarrier(1, 7, 7);
            markRegion(5, 5, cx-5, cy-5);

            recordEntry(1, 1, 1,1,0);
            placeGate(7, 7, false);

            placeTower(2,18,16);
            placeTower(64,17,17);
        }
        if (type == 49) {
            placeBarrier(1, 7, 7);
            markRegion(5, 5, cx-5, cy-5);

            recordEntry(1, 1, 1,1,0);
            placeGate(7, 7, false);

            placeTower(1,18,16);
            placeTower(64,17,17);
        }

        if (type == 50) {
            placeBarrier(1, 7, 7);
            markRegion(5, 5, cx-5, cy-5);

            recordEntry(1, 1, 1,1,0);
            placeGate(7, 7, false);

            placeTower(1,18,16);
            placeTower(2,17,17);
        }

        // Types 51, 52 and 53 share one layout with a closed gate at (7,3).
        if (type == 51 || type == 52 || type == 53) {
            markRegion(4, 5, cx-4, cy-4);

            recordEntry(0, 1, 0,1,0);
            placeGate(7, 3, false);
        }

        if (type == 54) {
            markRegion(2, 2, cx-2, cy-5);
            recordEntry(1,1,1,1,0);
            placeItem(1,7,5);
        }
        if (type == 55) {
            markRegion(2, 2, cx-2, cy-2);
        }
        if (type == 56) {
            markRegion(4, 4, cx-4, cy-4);

            // Kinds 41..45 drop kind 215 with a chance value of 100.
            setRange(5,105,100);

            placeTower(32,13,13);
        }
        if (type == 57) {
            markRegion(4, 4, cx-4, cy-4);
        }

        if (type == 58) {
            markRegion(5, 5, cx - 5, cy - 5);
            recordEntry(0,0,0,0,0);

            recordEntry(1,2,1,2,0);
            recordEntry(2,2,2,2,0);
            recordEntry(3,1,3,1,0);
            // Four gate areas with mode 60 and count 5000.
            addRoomRecord(3,3,6,6,5000,60);
            addRoomRecord(9,5, 13,9, 5000, 60);
            addRoomRecord(13,12, 16,15, 5000, 60);
            addRoomRecord(4,16, 8,19, 5000, 60);
        }
        
        if (type == 59) {
            markRegion(5, 5, cx - 5, cy - 5);
            placeItem(1,3,7);
            recordEntry(1,0,1,0,0);
            placeTower(8,17,12);
            placeTower(16,18,14);
        }
        if (type == 60) {
            markRegion(5, 5, cx - 5, cy - 5);
            placeItem(1,3,7);
            recordEntry(1,0,1,0,0);
            placeTower(4,17,12);
            placeTower(16,18,14);
        }
        if (type == 61) {
            markRegion(5, 5, cx - 5, cy - 5);
            placeItem(1,3,7);
            recordEntry(1,0,1,0,0);
            placeTower(8,17,12);
            placeTower(4,18,14);
        }
        
        if (type == 62) {
            markRegion(5, 5, cx - 5, cy - 5);
            // from 65 gives the band 1..5, so those kinds drop kind 216 with a chance value of
            // 100.
            setRange(6,65,100);
        }
        if (type == 63) {
            markRegion(5, 2, cx-2, cy-2);

            markRegion(2,5,5,cy-2);

            recordEntry(1, 1, 1,1,0);
            addRoomRecord(6, 6, 9, 9, 0, 30);
        }
        
        if (type == 64) {
            // A 3x3 valid region, tiles 4..6 both ways.
            markRegion(4, 4, 6, 6);
        }
    }

    /**
     * Sets the fixed enemy counts per level type through setSpawnCount, which initLevel spawns in
     * normal mode; type 5, for example, asks for 6+4+4+4=18 enemies over four indexes. Types
     * without a case keep the zeros that clearSpawnCounts left.
     */
    public static void placeLevelItems(int type) {
        if (type == 1) {
                setSpawnCount(1,10);
        }
        if (type == 2) {
                setSpawnCount(1,5);
                setSpawnCount(2,5);
        }
        if (type == 3) {
                setSpawnCount(1,5);
                setSpawnCount(2,4);
                setSpawnCount(6,4);
        }
        if (type == 4) {
                setSpawnCount(1,6);
                setSpawnCount(6,4);
                setSpawnCount(4,2);
        }
        if (type == 5) {
                setSpawnCount(11,6);
                setSpawnCount(6,4);
                setSpawnCount(7,4);
                setSpawnCount(9,4);
        }
        if (type == 6) {
                setSpawnCount(11,10);
                setSpawnCount(8,8);
                setSpawnCount(10,2);
        }
        if (type == 7) {
                setSpawnCount(11,16);
                setSpawnCount(7,4);
                setSpawnCount(13,1);
        }
        if (type == 8) {
                setSpawnCount(11,5);
                setSpawnCount(7,5);
                setSpawnCount(1,5);
                setSpawnCount(2,5);
        }
        if (type == 9) {
                setSpawnCount(5,1);
        }
        if (type == 10) {
                setSpawnCount(1,12);
                setSpawnCount(12,6);
        }
        if (type == 11) {
                setSpawnCount(2,5);
                setSpawnCount(12,10);
        }
        if (type == 12) {
                setSpawnCount(14,1);
        }
        if (type == 13) {
                setSpawnCount(16,15);
        }
        if (type == 14) {
                setSpawnCount(4,1);
        }
        if (type == 15) {
                setSpawnCount(12,10);
                setSpawnCount(16,5);
        }
        if (type == 16) {
                setSpawnCount(14,4);
        }
        if (type == 17) {
                setSpawnCount(13,1);
                setSpawnCount(12,15);
        }
        if (type == 18) {
                setSpawnCount(15,1);
        }
        if (type == 19) {
                setSpawnCount(18,1);
                setSpawnCount(16,10);
                setSpawnCount(17,5);
        }
        if (type == 20) {
                setSpawnCount(3,15);
        }
        if (type == 21) {
                setSpawnCount(16,10);
                setSpawnCount(17,5);
        }
        if (type == 22) {
                setSpawnCount(18,1);
        }
        if (type == 23) {
                setSpawnCount(3,15);
                setSpawnCount(17,1);
        }
        if (type == 24) {
                setSpawnCount(23,1);
                setSpawnCount(12,15);
        }
        if (type == 25) {
                setSpawnCount(21,5);
                setSpawnCount(2,10);
        }
        if (type == 26) {
                setSpawnCount(19,2);
        }
        if (type == 27) {
                setSpawnCount(22,5);
                setSpawnCount(12,15);
        }
        if (type == 28) {
                setSpawnCount(22,5);
                setSpawnCount(21,10);
        }
        if (type == 29) {
                setSpawnCount(24,1);
                setSpawnCount(22,10);
        }
        if (type == 30) {
                setSpawnCount(18,1);
        }
        if (type == 31) {
                setSpawnCount(12,15);
        }
        if (type == 32) {
                setSpawnCount(4,1);
                setSpawnCount(2,10);
        }
        if (type == 33) {
                setSpawnCount(12,10);
                setSpawnCount(21,2);
        }
        if (type == 34) {
                setSpawnCount(14,1);
        }
        if (type == 35) {
                setSpawnCount(25,1);
        }
       if (type == 36) {
                setSpawnCount(31,15);
                setSpawnCount(1,10);
        }
        if (type == 37) {
                setSpawnCount(35,1);
        }
        if (type == 38) {
                setSpawnCount(31,10);
                setSpawnCount(1,10);
                setSpawnCount(2,5);
        }
        if (type == 39) {
                setSpawnCount(11,10);
                setSpawnCount(7,5);
                setSpawnCount(31,10);
        }

        if (type == 40) {
                setSpawnCount(13,2);
        }

        if (type == 41) {
                setSpawnCount(31,20);
                setSpawnCount(7,10);
        }

        if (type == 42) {
                setSpawnCount(4,1);
                setSpawnCount(3,10);
        }
        if (type == 43) {
                setSpawnCount(1,10);
                setSpawnCount(12,10);
        }
        if (type == 44) {
                setSpawnCount(36,1);
        }
        if (type == 45) {
                setSpawnCount(37,1);
        }
        if (type == 46) {
                setSpawnCount(38,1);
        }
        if (type == 47) {
                setSpawnCount(41,5);
                setSpawnCount(21,15);
        }
        if (type == 48) {
                setSpawnCount(41,10);
        }
        if (type == 49) {
                setSpawnCount(44,1);
        }
        if (type == 50) {
                setSpawnCount(42,1);
                setSpawnCount(3,10);
        }

        if (type == 51) {
                setSpawnCount(16,10);
                setSpawnCount(17,10);
        }

        if (type == 52) {
                setSpawnCount(18,1);
        }

        if (type == 53) {
                setSpawnCount(2,20);
                setSpawnCount(43,1);
        }
        if (type == 54) {
                setSpawnCount(21,5);
                setSpawnCount(1,15);
                setSpawnCount(12,5);
        }
        if (type == 55) {
                setSpawnCount(16,10);
                setSpawnCount(1,5);
                setSpawnCount(12,10);
        }
        if (type == 56) {
                setSpawnCount(45,1);
        }
        if (type == 57) {
                setSpawnCount(46,1);
        }
        if (type == 58) {
                setSpawnCount(47,1);
        }
        if (type == 59) {
                setSpawnCount(11,20);
        }

        if (type == 60) {
                setSpawnCount(16,15);
        }

    }

    /**
     * Sets the spawn split per level type through setSpawnLimit, and in every case the values sum
     * to 100, for example 60, 20 and 20 for type 4. Types 1, 2 and 22 also call
     * GameLogic.addSprite(20) and type 6 addSprite(15); types without a case leave every limit at
     * 0.
     */
    public static void placeLevelMonsters(int type) {
        if (type == 1) {
            GameLogic.addSprite(20);
            setSpawnLimit(1,100);
        }
        if (type == 2) {
            GameLogic.addSprite(20);
            setSpawnLimit(1,80);
            setSpawnLimit(2,20);
        }

        if (type == 3) {
            setSpawnLimit(1,60);
            setSpawnLimit(2,40);
        }
        if (type == 4) {
            setSpawnLimit(1,60);
            setSpawnLimit(2,20);
            setSpawnLimit(11,20);
        }
        if (type == 5) {
            setSpawnLimit(11,100);
        }
        if (type == 6) {
            GameLogic.addSprite(15);
            setSpawnLimit(1,40);
            setSpawnLimit(2,30);
            setSpawnLimit(11,30);
        }
        if (type == 7) {
            setSpawnLimit(12,100);
        }
        if (type == 8) {
            setSpawnLimit(12,50);
            setSpawnLimit(1,50);
        }
        if (type == 9) {
            setSpawnLimit(16,100);
        }
        if (type == 10) {
            setSpawnLimit(12,90);
            setSpawnLimit(16,10);
        }
        if (type == 11) {
            setSpawnLimit(16,70);
            setSpawnLimit(17,30);
        }
        if (type == 12) {
            setSpawnLimit(3,100);
        }
        if (type == 13) {
            setSpawnLimit(3,20);
            setSpawnLimit(21,80);
        }
        if (type == 14) {
            setSpawnLimit(3,70);
            setSpawnLimit(17,30);
        }
        if (type == 15) {
            setSpawnLimit(12,70);
            setSpawnLimit(21,30);
        }
        if (type == 16) {
            setSpawnLimit(2,50);
            setSpawnLimit(21,50);
        }
        if (type == 17) {
            setSpawnLimit(12,50);
            setSpawnLimit(22,50);
        }
        if (type == 18) {
            setSpawnLimit(21,50);
            setSpawnLimit(22,50);
        }
        if (type == 19) {
            setSpawnLimit(12,70);
            setSpawnLimit(11,30);
        }
        if (type == 20) {
            setSpawnLimit(2,100);
        }
        if (type == 21) {
            setSpawnLimit(12,80);
            setSpawnLimit(21,20);
        }
        if (type == 22) {
            GameLogic.addSprite(20);
            setSpawnLimit(31,100);
        }
        if (type == 23) {
            setSpawnLimit(31,30);
            setSpawnLimit(3,70);
        }
        if (type == 24) {
            setSpawnLimit(31,20);
            setSpawnLimit(7,30);
            setSpawnLimit(11,50);
        }
        if (type == 25) {
            setSpawnLimit(31,100);
        }
        if (type == 26) {
            setSpawnLimit(12,50);
            setSpawnLimit(1,50);
        }
        if (type == 27) {
            setSpawnLimit(41,30);
            setSpawnLimit(21,70);
        }
        if (type == 28) {
            setSpawnLimit(41,100);
        }
        if (type == 29) {
            setSpawnLimit(42,10);
            setSpawnLimit(3,90);
        }
        if (type == 30) {
            setSpawnLimit(3,100);
        }
        if (type == 31) {
            setSpawnLimit(16,50);
            setSpawnLimit(17,50);
        }
        if (type == 32) {
            setSpawnLimit(2,80);
            setSpawnLimit(43,20);
        }
        if (type == 33) {
            setSpawnLimit(1,40);
            setSpawnLimit(12,40);
            setSpawnLimit(21,20);
        }
        if (type == 34) {
            setSpawnLimit(1,30);
            setSpawnLimit(12,40);
            setSpawnLimit(16,30);
        }
        
        if (type == 35) {
            setSpawnLimit(42,100);
        }

        if (type == 36) {
            setSpawnLimit(39,100);
        }

        if (type == 37) {
            setSpawnLimit(16,60);
            setSpawnLimit(17,40);
        }

        if (type == 38) {
            setSpawnLimit(39,100);
        }

    }

}
