/*
 * Draws one animated sprite from the tables in TileData. An animation row in linkTable picks a
 * cell for the current frame, that cell's row in stripTable lists its tiles, and each tile's
 * source rectangle comes from pointTable before it is drawn from the host's tile archive image.
 * setAnimation and setFrame choose the row and frame, nextFrame steps and wraps the frame, and
 * draw renders the current frame with an optional flip code and horizontal mirror about posX. data
 * and host must be set before any call that reads them.
 */
package unnamed;

public class SpriteAnimator {

   public int          screenX;
   public int          screenY;
   public int          timer;
   public byte         alpha;
   public byte         blendMode;
   public int          width;
   public byte         unitType;
   /**
    * Index into host.tileArchive of the image every tile of this sprite is cut from.
    */
   int                 baseImage;
   TileData            data;
   int                 animation;
   int                 frame;
   /**
    * When false, draw returns at once and draws nothing.
    */
   boolean             visible = true;     

   FightScene          host;
   public boolean           mirrored;

   public SpriteAnimator(FightScene host) {
      this.host = host;
      mirrored = false;
   }

   /**
    * A linkTable row holds the frame count at index 1, the sub-cell flag at 2, the default flip at
    * 3 and cell entries from 4. With sub-cells each frame takes two slots, so frame 3 reads index
    * 10; otherwise frame 3 reads index 7, and a frame past the row's end gives cell 0.
    */
   public int getCellIndex() {
      if (hasSubCells()) {
         return data.linkTable[animation][(frame * 2) + 4];
      } else {
         return (frame + 4 >= data.linkTable[animation].length) ? 0 : data.linkTable[animation][frame + 4];
      }
   }

   public int getFrameCount() {
      return data.linkTable[animation][1];
   }

   public boolean hasSubCells() {
      return data.linkTable[animation][2] == 1;
   }

   public int getFlip() {
      return data.linkTable[animation][3];
   }

   public void draw(Renderer g, int posX, int posY, boolean mirror) {
      this.draw(g, posX, posY, mirror, 0);
   }

   public void draw(Renderer g, int posX, int posY, boolean mirror, int flip) {
      if (g == null) {
         throw new NullPointerException();
      }
      if (!visible) {
    	  return; 
      }
      final int oldClipX = g.getClipLeft();
      final int oldClipY = g.getClipTop();
      final int oldClipW = g.getWidth();
      final int oldClipH = g.getHeight();

      // A flip argument of 0 falls back to the animation's own flip code, so a caller cannot force
      // unflipped drawing when the animation names a flip.
      int defaultFlip = getFlip();
      if (flip == 0) {
    	  flip = defaultFlip; 
      }

      if ( flip == 0) {
         int cellIdx = getCellIndex();
         int count = data.stripTable[cellIdx][1];
         // Cell rows keep their tile count at index 1 and four-int tile records from index 8:
         // tile, x offset, y offset and strip transform.
         for (int n = 0, offset = 8; n < count; ++n, offset += 4) {
            int tile = data.stripTable[cellIdx][offset + 0];
            int tileX = data.stripTable[cellIdx][offset + 1] + posX;
            int tileY = data.stripTable[cellIdx][offset + 2] + posY;
            int stripIdx = data.stripTable[cellIdx][offset + 3];

            int srcX = data.pointTable[tile][0]; 
            int srcY = data.pointTable[tile][1]; 
            int srcW = data.pointTable[tile][2]; 
            int srcH = data.pointTable[tile][3]; 
            // Reflects the tile's x about posX: with posX 100 and tileX 130 the tile is placed at
            // 70.
            tileX = mirror ? (posX - (tileX - posX)) : tileX; 
           
            TileData.drawTransformed(g, host.tileArchive.getEntry(baseImage + 0), srcX, srcY, srcW, srcH, stripIdx, tileX, tileY, 20);
         }
      } else {
         int cellIdx = getCellIndex();
         int count = data.stripTable[cellIdx][1];
         for (int n = 0, offset = 8; n < count; ++n, offset += 4) {
            int tile = data.stripTable[cellIdx][offset + 0];
            int tileX = data.stripTable[cellIdx][offset + 1] + posX;
            int tileY = data.stripTable[cellIdx][offset + 2] + posY;
            int stripIdx = data.stripTable[cellIdx][offset + 3];

            int srcX = data.pointTable[tile][0]; 
            int srcY = data.pointTable[tile][1]; 
            int srcW = data.pointTable[tile][2]; 
            int srcH = data.pointTable[tile][3]; 

            // relX and relY are the tile's offsets from the anchor, negated; each flip case
            // rebuilds the position from them and the source size.
            int relX = posX - tileX;
            int relY = posY - tileY; 
            // The tile's strip transform is combined with the flip through transformTable, so the
            // drawn image turns to match the moved position.
            int transform = TileData.transformTable[stripIdx][flip];
            
            switch (flip) {
               case 0:
                  /**
                   * 0: no flip.
                   */
                  break;
               case 1: /* vertical mirror */
                  // With posY 50, tileY 60 (relY -10) and srcH 20, tileY becomes 50 - (20 + 10) =
                  // 20, so the tile spans 20 to 40, the mirror of 60 to 80 about 50.
                  tileY = posY - (srcH - relY);
                  break;
               case 2: /* horizontal mirror */
                  tileX = posX - (srcW - relX);
                  break;
               case 3:
                  /**
                   * 3: 180°
                   */
                  tileX = posX - (srcW - relX);
                  tileY = posY - (srcH - relY);
                  break;
               case 4:
                  /**
                   * 4: x and y axes swapped
                   */
                  tileY = posY - relX;
                  tileX = posX - relY;
                  break;
               case 5:
                  /**
                   * 5: axes swapped, horizontal mirror
                   */
                  tileY = posY - relX;
                  tileX = posX - (srcH - relY);
                  break;
               case 6: 
                  /**
                   * 6: axes swapped, vertical mirror
                   */
                  tileY = posY - (srcW - relX);
                  tileX = posX - relY;
                  break;
               case 7:
                  /**
                   * 7: axes swapped, horizontal and vertical mirror
                   */
                  tileY = posY - (srcW - relX);
                  tileX = posX - (srcH - relY);
                  break;
               default:
                  break;
            }
            
            // The horizontal mirror is applied after the flip, so both can act on the same tile.
            tileX = mirror ? (posX - (tileX - posX)) : tileX; 
            TileData.drawTransformed(g, host.tileArchive.getEntry(baseImage + 0), srcX, srcY, srcW, srcH, transform, tileX, tileY, 20);
         }
      }
   }

   /**
    * Empty hook; nothing in this class calls it.
    */
   protected void onFrameEnd() {

   }

   public void setAnimation(int i) {
      String message = "unit " + unitType + " set action ";
      // An out-of-range index leaves both animation and frame unchanged; a valid one restarts at
      // frame 0.
      if (i >= 0 && i < data.getLinkCount()) {
         animation = i;
         frame = 0;
      }
   }

   public void setFrame(int i) {
      // Out-of-range frames are ignored and the current frame is kept.
      if (i >= 0 && i < getFrameCount()) {
         frame = i;
      }
   }

   public int getFrameCountOf(int anim) {
      return data.linkTable[anim][1];
   }

   /**
    * Advances the frame, wraps it modulo the frame count and reports whether the new frame is the
    * last one. With 4 frames, frame 2 becomes 3 and returns true; the next call wraps to 0 and
    * returns false. A count of 0 leaves the frame incremented without wrapping and returns false.
    */
   public boolean nextFrame() {
      ++frame;
      int count = (int) getFrameCount();
      boolean rst = false;
      if (count == 0) {
         rst = false;
      } else {
         frame = frame % count;
         rst = frame == count - 1;
      }
      return rst;
   }
}
