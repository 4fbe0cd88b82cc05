/*
 * Represents a pet on the map, loaded from a packet stream and drawn from body animation data in
 * which equipped part images replace the body modules they are bound to. load or setStats fills
 * appearance and the nine-slot stats array. loadBodyData resolves bodyIndex and bodyData through
 * the manager's stat table, and drawParts, getFrameIndex, hasLoopFlag and getFrameType read
 * bodyData without a null check, so it must be set before they run. update, onMove, moveStep and
 * idle move the pet and step its frames. The sprite actor counts as an active effect while its
 * timer is positive; it then lifts the body and sets the move speed. The shadow actor trails the
 * pet through goalX/goalY, and fxSprite, when fxId is positive, takes over frame stepping.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Besides the body, a pet may own three actors: sprite (state 7, from followTarget), shadow (state
 * 8, from spawnChild) and fxSprite (state 14, from spawnFx); reset releases the first two.
 */
public final class Pet extends Sprite {
   public String name;
   /**
    * When non-zero, selects the second name colour in paint, unless rankBonus is positive, which
    * wins.
    */
   public byte highlight;
   public byte level;
   public byte subType;
   /**
    * Picks which pair of stances setStance maps to, and whose tier%3 selects the skill-frame image
    * (entries 84 to 86).
    */
   public byte tier;
   public byte stance;
   public String title;
   public short rankBonus;
   /**
    * Bit 1 appends the in-battle suffix to the level text, bit 2 makes readFlags read skillBits
    * and paint draw skill icons, and bit 4 draws a bobbing icon by the name.
    */
   public byte flags;
   /**
    * Shared by all pets; only pets built with a state other than 14 or 15 take a number, and the
    * one that gets 0 draws the marker sprite above its name.
    */
   private static int idCounter = 0;
   /**
    * Slot positions for up to five skill icons; drawSkillIcons reads it from the back when the pet
    * is not flipped.
    */
   private byte[] stanceOrder = new byte[]{3, 1, 0, 2, 4};
   private boolean ready = true;
   private MapActor fxSprite;
   /**
    * linkTable rows are actions: [1] frame count, [2] loop flag, [3] frame transform, [4..] frame
    * ids. stripTable rows are frames: [1] part count, then groups of four from index 8. pointTable
    * gives each module's source x, y, width and height, and extraData maps each stat slot to a
    * module or -1.
    */
   private TileData bodyData;
   /**
    * Counts movement and idle ticks; body frames advance on every second tick, or on every fourth
    * when fxId is positive.
    */
   int moveCount;
   /**
    * Set by onMove and cleared by the next idle call, so a tick that moved skips one idle
    * animation step.
    */
   private boolean moved = false;
   /**
    * Halves the effect actor's frame rate: it advances only on even ticks.
    */
   private int animTick = 0;
   /**
    * True after turning to direction 1 and false after direction 3; drawing maps it to mirror
    * value 2.
    */
   boolean flipped = false;
   /**
    * Nine part ids by slot. Slot 0 holds the head id one below the drawn part, because drawParts
    * adds 1. Slots 4, 6 and 7 mirror 3, 5 and 8 when filled by readStats or setStats.
    */
   public short[] stats;
   /**
    * Five 4-bit skill ids, lowest nibble first; only read from the stream when flags bit 2 is set.
    */
   private int skillBits;
   public int petIndex;
   /**
    * Entry in the stage tile archive that holds the body module image drawn in drawParts.
    */
   private int bodyIndex;
   /**
    * Row of bodyData.linkTable for the current action; setAction only accepts rows below
    * getLinkCount.
    */
   private int animState;
   private int frameIndex;
   short fxId;
   MapActor shadow;
   /**
    * While its timer is positive, hasActiveEffect is true. Param 29 of that timer's Piece type
    * then gives both the vertical lift and the move speed.
    */
   MapActor sprite;
   byte iconIndex;
   /**
    * Id read by load and handed to followTarget; setFollowing(false) resets it to -1.
    */
   int moveTarget;
   int childId;
   /**
    * Divided by 9 to pick the grade shown above the shadow; for example 30 gives grade 3.
    */
   byte titleLevel;
   // Map the pet stands on, as the server names it.
   public short mapId;
   public byte status;
   public byte partyRole;
   public short titleId;
   public byte points;
   public boolean hostile;

   /**
    * Step 1 and a fixed frame size; every pet starts with nine zeroed part slots, and states 14
    * and 15 do not consume a petIndex.
    */
   public Pet(GameState scene, byte state, short slotId, int timer) {
      super(scene, slotId);
      this.step = 1;
      this.state = state;
      this.timer = timer;
      this.triangle = -1;
      this.width = 20;
      this.frameWidth = 20;
      this.height = 64;
      this.frameHeight = 8;
      this.stats = new short[9];
      if (state != 14 && state != 15) {
         this.petIndex = idCounter++;
      }

   }

   // skillBits holds up to five 4-bit skill ids; a zero or out-of-range id ends the list
   private void drawSkillIcons(Renderer renderer) {
      // The frame image sits left of the pet when flipped and right of it otherwise; flipped
      // drawing goes through GameView.drawImageAnchored instead of the renderer.
      int iconType = this.tier % 3;
      int baseX;
      int baseY;
      if (this.flipped) {
         baseX = this.posX - 10;
         baseY = this.posY + 4;
         GameView.drawImageAnchored(this.stage.mainArchive.getEntry(iconType + 84), this.posX - 39 + this.stage.tileMap.cameraX, this.posY - 11 + this.stage.tileMap.cameraY, 20);
      } else {
         renderer.drawSprite(this.stage.mainArchive.getEntry(iconType + 84), this.posX - 20 + this.stage.tileMap.cameraX, this.posY - 8 + this.stage.tileMap.cameraY, 20);
         baseX = this.posX + 9;
         baseY = this.posY + 7;
      }

      // Bit mask of skills already drawn, so each skill id shows once. Id 7 is folded into 2, so
      // they share a bit. With skillBits 0x321 the loop draws skills 1, 2 and 3, then stops at the
      // zero nibble.
      byte drawn = 0;

      int skill;
      byte position;
      for(int i = 0; i < 5; ++i) {
         skill = this.skillBits >> i * 4;
         position = this.stanceOrder[i];
         if (!this.flipped) {
            // Unflipped pets walk stanceOrder backwards, so the first skill takes position 4
            // instead of 3.
            position = this.stanceOrder[4 - i];
         }

         skill &= 15;
         if (skill == 0 | skill > 7) {
            break;
         }

         skill = skill == 7 ? 2 : skill;
         if ((1 << skill & drawn) == 0) {
            drawn |= 1 << skill;
            int offsetX;
            // Odd positions step left and even ones right by (position>>1)*8, with y moving half
            // as far, negated when unflipped. Position 3 gives x -8, y -4 flipped; position 4
            // gives x 16, y -8 unflipped.
            if (position % 2 == 1) {
               offsetX = -(position >> 1) * 8;
            } else {
               offsetX = (position >> 1) * 8;
            }

            int offsetY = offsetX / 2;
            if (!this.flipped) {
               offsetY = -offsetY;
            }

            if (this.flipped) {
               GameView.drawImageAnchored(this.stage.mainArchive.getEntry(skill + 77), offsetX + baseX + this.stage.tileMap.cameraX, offsetY + baseY + this.stage.tileMap.cameraY, 3);
            } else {
               renderer.drawSprite(this.stage.mainArchive.getEntry(skill + 77), offsetX + baseX + this.stage.tileMap.cameraX, offsetY + baseY + this.stage.tileMap.cameraY, 3);
            }
         }
      }

   }

   @Override
   public void update() {
      // Reaching the point held in goalX/goalY counts as arrival. setDirection and spawnChild
      // give the shadow its target through these same fields.
      if (this.posX == this.goalX && this.posY == this.goalY) {
         this.idle();
      } else {
         try {
            // A positive pathLength means the pet is following a stage path. Clearing it once the
            // path ends sends later updates to straight-line movement.
            if (this.pathLength > 0) {
               if (!this.stage.stepAlongPath(this)) {
                  this.pathLength = 0;
               }
            } else {
               this.stage.moveTowards(this, this.posX, this.posY, this.goalX, this.goalY);
            }
         } catch (Exception e) {
            this.posX = this.goalX;
            this.posY = this.goalY;
         }
      }

      // After moving, the effect actor is pulled to the pet. A negative alpha on it re-runs
      // setFollowing(true), which reapplies action 11.
      if (this.hasActiveEffect()) {
         this.syncEffect();
         if (this.sprite.alpha < 0) {
            this.setFollowing(true);
         }
      }

   }

   /**
    * Head id = tier group (0, 6, 12 or 18) + subType*3 + offset, cast through byte. Tier 2,
    * subType 1 and offset 2 give 12+3+2 = 17; other tiers use group 0.
    */
   public void setBaseStat(byte offset) {
      byte base = 0;
      byte group;
      switch(this.tier) {
      case 0:
         group = (byte)(base + 0);
         break;
      case 1:
         group = (byte)(base + 6);
         break;
      case 2:
         group = (byte)(base + 12);
         break;
      case 3:
         group = (byte)(base + 18);
         break;
      default:
         group = base;
      }

      short value = (short)(byte)((byte)(group + this.subType * 3) + offset);
      this.stats[0] = value;
   }

   /**
    * Ids of zero or below are ignored. A state-7 actor already tracking the same id is kept;
    * otherwise the old one is reset and a new one is placed on the pet with the pet's alpha.
    */
   public void followTarget(int targetId) {
      if (targetId > 0) {
         if (this.sprite != null) {
            if (this.sprite.state == 7 && this.sprite.timer == targetId) {
               return;
            }

            this.sprite.reset();
         }

         this.sprite = new MapActor(this.stage, (short)-1, targetId, (byte)7);
         this.sprite.alpha = this.alpha;
         this.moveTarget = targetId;
         this.sprite.posX = this.posX;
         this.sprite.posY = this.posY;
      }

   }

   @Override
   public void onMove(int dx, int dy) {
      this.moved = true;
      this.posX += dx;
      this.posY += dy;
      byte direction = 0;
      // Horizontal motion is checked last and so wins: dx=8, dy=-8 first picks 0, then ends on 1.
      // No motion leaves moveCount and facing alone.
      if (dx == 0 && dy > 0) {
         direction = 2;
      }

      if (dx == 0 && dy < 0) {
         direction = 0;
      }

      if (dx < 0) {
         direction = 3;
      }

      if (dx > 0) {
         direction = 1;
      }

      if (dx != 0 || dy != 0) {
         ++this.moveCount;
         // In state 9 the pet moves without turning or syncing its effect actor.
         if (this.state != 9) {
            this.setDirection(direction);
            this.syncEffect();
         }
      }

   }

   public void setStats(int look, int head, short part1, short part2, short part3, short part4, short part5) {
      // look packs the appearance: bit 0 picks the stance within the tier, bit 1 the subType, and
      // look/4 the tier. tier is set before setStance because setStance reads it. look 13 gives
      // subType 0, tier 3, stance 3, bodyIndex 6 and animationSet[13].
      this.subType = (byte)((look >> 1) % 2);
      this.tier = (byte)(look / 4);
      this.setStance((byte)(look % 2));
      this.stats[0] = (short)((byte)head);
      this.stats[1] = part1;
      this.stats[2] = part2;
      this.stats[5] = part4;
      this.stats[6] = part4;
      this.stats[3] = part3;
      this.stats[4] = part3;
      this.stats[8] = part5;
      this.stats[7] = part5;
      // Drops the actors without resetting them, unlike reset and load.
      this.shadow = null;
      this.sprite = null;
      this.bodyIndex = (look >> 1) + 0;
      this.bodyData = this.stage.manager.animationSet[look + 0];
   }

   @Override
   public void paint(Renderer renderer, int dx, int dy) {
      switch(this.state) {
      case 1:
         // The fx actor stands in for the body and is raised by the effect's param 29; its facing
         // picks the mirror.
         if (this.fxId > 0) {
            this.fxSprite.update();
            int fxLift = 0;
            if (this.hasActiveEffect()) {
               Piece.EMPTY.setType(this.sprite.timer, 0);
               fxLift = Piece.EMPTY.getByteParam(29, (byte)0);
            }

            byte mirror = 0;
            if (this.fxSprite.facingLeft) {
               mirror = 2;
            }

            this.fxSprite.drawAnimation(renderer, this.posX + dx, this.posY + dy - fxLift, mirror);
         }

         // Labels and body are drawn only when the option is on, or when this pet shares the
         // player pet's timer.
         if (this.stage.optionToggle || this.timer == this.stage.playerPet.timer) {
            if (this.stage.manager.guildPanel.isFlagClear(3) && this.shadow != null) {
               // Grades 0 to 5 each pick a label and colour; grade 6 or more leaves both empty.
               // Grades above 2 also draw an aura; titleLevel 30 gives grade 3 and aura arguments
               // 0 and 2.
               int grade = this.titleLevel / 9;
               String gradeName = "";
               int gradeColor = 0;
               switch(grade) {
               case 0:
                  gradeName = "宠物";
                  gradeColor = 16777215;
                  break;
               case 1:
                  gradeName = "完美宠";
                  gradeColor = 7602024;
                  break;
               case 2:
                  gradeName = "地魔宠";
                  gradeColor = 61183;
                  break;
               case 3:
                  gradeName = "天圣宠";
                  gradeColor = 12345343;
                  break;
               case 4:
                  gradeName = "神域宠";
                  gradeColor = 16746752;
                  break;
               case 5:
                  gradeName = "逆天宠";
                  gradeColor = 16746752;
               }

               GameMain.drawOutlinedText(renderer, gradeName + "(" + this.name + ")", this.shadow.posX + dx, this.shadow.posY + dy - 40, gradeColor, 0, 33);
               if (grade > 2) {
                  this.shadow.drawAura(dx, dy, grade - 3, grade - 1);
               }
            }

            this.drawShadow(renderer, dx, dy);
            if (this.state != 1) {
               break;
            }

            if ((this.flags & 2) > 0) {
               this.drawSkillIcons(renderer);
            }

            // Toggles every four frames and bobs the marker sprite by 2 pixels.
            int blink = (GameView.frameCount >> 2) % 2;
            if (this.hasActiveEffect()) {
               this.sprite.paint(renderer, dx, dy);
               Piece.EMPTY.setType(this.sprite.timer, 0);
               // With an effect, the body bobs up 1 pixel on the first two of every four effect
               // ticks. A positive fxId means the fx actor replaced the body, so it is not drawn.
               if (this.fxId <= 0) {
                  this.drawWithStatus(renderer, this.posX + dx, this.posY + dy - (this.sprite.getTick() % 4 < 2 ? 1 : 0));
               }
            } else if (this.fxId <= 0) {
               this.drawWithStatus(renderer, this.posX + dx, this.posY + dy);
            }

            String label = this.name;
            String levelText = null;
            if (this.hasActiveTeam()) {
               levelText = "(" + this.level + "级队长)";
            } else {
               levelText = "(" + this.level + "级)";
            }

            if ((this.flags & 1) > 0) {
               levelText = levelText + "战斗中";
            }

            // The tier 2, subType 0 body is taller, so its name sits 60 instead of 50 above the
            // feet. A visible title pushes the name up 24 to make room for the title line drawn at
            // textY+24.
            int nameHeight = this.tier == 2 && this.subType == 0 ? 60 : 50;
            int textY = dy + this.posY - nameHeight;
            if (!this.title.equals("") && this.stage.manager.guildPanel.isFlagClear(5)) {
               textY -= 24;
            }

            byte lift;
            if (this.hasActiveEffect()) {
               lift = Piece.EMPTY.getByteParam(29, (byte)0);
            } else {
               lift = 0;
            }

            textY -= lift;
            int nameWidth = GameView.font.measureText(label);
            int levelWidth = GameView.font.measureText(levelText);
            // Centres name and level text together on the pet; the level text starts right after
            // the name.
            int textX = dx + this.posX - (nameWidth + levelWidth >> 1);
            if (this.petIndex == 0) {
               renderer.drawSprite(this.stage.mainArchive.getEntry(2), this.posX + this.stage.tileMap.cameraX, textY - 20 - 24 + (blink == 1 ? 2 : 0), 17);
            }

            if (this.stage.manager.guildPanel.isFlagClear(3) || this.timer == this.stage.playerPet.timer) {
               // Name colour priority: a positive rankBonus first, then highlight, then the
               // default.
               if (this.rankBonus > 0) {
                  GameMain.drawOutlinedText(renderer, label, textX, textY, 16711680, 0, 36);
               } else if (this.highlight != 0) {
                  GameMain.drawOutlinedText(renderer, label, textX, textY, 7602024, 0, 36);
               } else {
                  GameMain.drawOutlinedText(renderer, label, textX, textY, 16777215, 0, 36);
               }

               // levelColor compares the player pet's level with this one, for example 30 against
               // 23 gives the 5-to-9 band.
               GameMain.drawOutlinedText(renderer, levelText, textX + nameWidth, textY, this.levelColor(this.stage.playerPet.level, this.level), 0, 36);
               if ((this.flags & 4) != 0) {
                  int bob = GameView.frameCount % 8 < 3 ? 0 : 2;
                  renderer.drawSprite(this.stage.mainArchive.getEntry(136), textX + 4, textY - bob, 40);
               }
            }

            if (!this.title.equals("") && this.stage.manager.guildPanel.isFlagClear(5)) {
               GameMain.drawOutlinedText(renderer, this.title, dx + this.posX, textY + 24, '\uff00', 0, 33);
            }

            if (this.iconIndex > 0) {
               // Drawn at the same lift as the body, with aura arguments one below and one above
               // iconIndex.
               this.drawAura(dx, dy - lift, this.iconIndex - 1, this.iconIndex + 1);
            }
         }
         break;
      case 14: {
         int mirror = 0;
         if (this.flipped) {
            mirror = 2;
         }

         this.drawParts(renderer, this.posX + dx, this.posY + dy, mirror);
         // State 14 pets are labelled with their own entry from the '|'-separated stage map label,
         // picked by index.
         String label = StringUtil.token(this.stage.mapLabel, '|', this.index);
         GameMain.drawOutlinedText(renderer, label, this.posX + dx, this.posY + dy - 60, 0, 3726079, 33);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Draws the current frame's parts. Each part is placed from its anchor; if the frame transform
    * is non-zero, both the module's transform and its placement are recomputed so the flipped or
    * rotated image keeps its anchor. Needs bodyData loaded.
    */
   public void drawParts(Renderer renderer, int x, int y, int mirror) {
      if (renderer == null) {
         throw new NullPointerException();
      } else if (this.ready) {
         int transform = this.getFrameType();
         // a mirrored draw swaps between no transform and the horizontal flip
         if (mirror != 0) {
            if (transform == 2) {
               transform = 0;
            } else {
               transform = 2;
            }
         }

         // The frame id comes from linkTable, and its part list is read from stripTable starting
         // at index 8, four values per part.
         int frame = this.getFrameIndex();
         int partCount = this.bodyData.stripTable[frame][1];
         int offset = 8;
         int body = this.stage.manager.findStatIndex(this.tier, this.stance, this.subType);
         // The same stat-table byte that loadBodyData uses to choose bodyData also selects the
         // part image set.
         byte partSet = this.stage.manager.statTable.getByte((byte)9, body);

         for(int part = 0; part < partCount; ++part) {
            boolean replaced = false;
            int module = this.bodyData.stripTable[frame][offset + 0];
            int anchorX = -this.bodyData.stripTable[frame][offset + 1];
            int anchorY = -this.bodyData.stripTable[frame][offset + 2];
            int moduleTransform = this.bodyData.stripTable[frame][offset + 3];
            int drawX = x - anchorX;
            int drawY = y - anchorY;
            int srcX = this.bodyData.pointTable[module][0];
            int srcY = this.bodyData.pointTable[module][1];
            int srcWidth = this.bodyData.pointTable[module][2];
            int srcHeight = this.bodyData.pointTable[module][3];
            int finalTransform;
            if (transform != 0) {
               // Combines the module's own transform with the frame's through
               // TileData.transformTable. The cases below then move the draw origin by the module
               // size so the flip turns about the anchor. Modules with transform above 3 swap
               // axes, so their height serves as width.
               finalTransform = TileData.transformTable[moduleTransform][transform];
               switch(transform) {
               case 1:
                  drawY = y - (srcHeight - anchorY);
                  break;
               case 2:
                  if (moduleTransform > 3) {
                     if (moduleTransform == 4) {
                        drawX = x - (srcHeight - anchorX);
                     } else {
                        drawX = x - (srcHeight - anchorX);
                     }
                  } else {
                     drawX = x - (srcWidth - anchorX);
                  }
                  break;
               case 3:
                  drawY = y - (srcHeight - anchorY);
                  drawX = x - (srcWidth - anchorX);
                  break;
               case 4:
                  drawY = y - anchorX;
                  drawX = x - anchorY;
                  break;
               case 5:
                  drawY = y - anchorX;
                  drawX = x - (srcHeight - anchorY);
                  break;
               case 6:
                  drawY = y - (srcWidth - anchorX);
                  drawX = x - anchorY;
                  break;
               case 7:
                  drawY = y - (srcWidth - anchorX);
                  drawX = x - (srcHeight - anchorY);
               }
            } else {
               finalTransform = moduleTransform;
            }

            // equipped parts replace the body module they are bound to
            for(int slotIndex = 0; slotIndex < 9; ++slotIndex) {
               // A slot bound to this module replaces the body image. Part id 0 hides the module,
               // so a head slot of -1 (0 after the +1) draws nothing. A missing image also leaves
               // the module blank.
               if (this.bodyData.extraData[slotIndex] != -1 && this.bodyData.extraData[slotIndex] == module) {
                  int partId = this.stats[slotIndex];
                  if (slotIndex == 0) {
                     ++partId;
                  }

                  if (partId == 0) {
                     replaced = true;
                  } else {
                     Tile tile = Tile.getCell(partSet, slotIndex);
                     Bitmapper image = tile.getEntry(partId);
                     if (image != null) {
                        int imageX = tile.computeCoordFor(partId, finalTransform, true, image);
                        int imageY = tile.computeCoordFor(partId, finalTransform, false, image);
                        TileData.drawTransformed(renderer, image, 0, 0, image.getWidth(), image.getHeight(), finalTransform, imageX + drawX, drawY + imageY, 20);
                     }

                     replaced = true;
                  }
               }
            }

            if (!replaced) {
               // Unreplaced modules are cut from the body image by their pointTable rectangle.
               TileData.drawTransformed(renderer, this.stage.tileArchive.getEntry(this.bodyIndex), srcX, srcY, srcWidth, srcHeight, finalTransform, drawX, drawY, 20);
            }

            offset += 4;
         }

      }
   }

   /**
    * Read order is the wire format: name, highlight, level, subType (low bit only), tier, stance,
    * head, then the five part shorts. appearanceOnly stops there and loads the body. Otherwise
    * effect, flags, a skipped int, title and follow data follow, old actors are reset and dropped,
    * the follow target is set up when asked, and the fx actor is spawned last.
    */
   public void load(PacketRecord archive, DataInputStream in, boolean follow, boolean appearanceOnly) throws IOException {
      this.name = archive.readString();
      this.highlight = in.readByte();
      this.level = in.readByte();
      this.subType = (byte)(in.readByte() & 1);
      this.tier = in.readByte();
      this.stance = in.readByte();
      this.stats[0] = (short)in.readByte();
      this.readStats(in);
      if (appearanceOnly) {
         this.loadBodyData();
      } else {
         this.fxId = in.readShort();
         this.readFlags(in);
         in.readInt();
         this.title = archive.readString();
         this.rankBonus = in.readShort();
         this.moveTarget = in.readShort();
         this.childId = in.readShort();
         this.titleLevel = in.readByte();
         this.iconIndex = in.readByte();
         this.loadBodyData();
         if (this.shadow != null) {
            this.shadow.reset();
         }

         if (this.sprite != null) {
            this.sprite.reset();
         }

         this.shadow = null;
         this.sprite = null;
         if (follow) {
            this.followTarget(this.moveTarget);
            this.setFollowing(true);
         }

         this.spawnFx();
      }

   }

   /**
    * Five shorts fill slots 1, 2, 3, 5 and 8; slots 4, 6 and 7 copy 3, 5 and 8.
    */
   public void readStats(DataInputStream in) throws IOException {
      this.stats[1] = in.readShort();
      this.stats[2] = in.readShort();
      this.stats[3] = in.readShort();
      this.stats[4] = this.stats[3];
      this.stats[5] = in.readShort();
      this.stats[6] = this.stats[5];
      this.stats[8] = in.readShort();
      this.stats[7] = this.stats[8];
   }

   /**
    * Needs both follow and a sprite; in every other case moveTarget is cleared to -1.
    */
   public void setFollowing(boolean follow) {
      if (follow && this.sprite != null) {
         this.sprite.facingLeft = this.flipped;
         this.setAction(11);
      } else {
         this.moveTarget = -1;
      }

   }

   public int levelColor(int playerLevel, int petLevel) {
      int diff = playerLevel - petLevel;
      // diff = player minus pet level, in bands: 10 or more, 5 to 9, -4 to 4, -9 to -5, and -10 or
      // less.
      return diff >= 10 ? 10066329
            : diff < 10 && diff >= 5 ? 65280 : diff > -5 && diff < 5 ? 15789068 : diff <= -5 && diff > -10 ? 15901455 : 16711680;
   }

   public void setTier(byte value) {
      // Values outside 0 to 3 leave tier unchanged.
      switch(value) {
      case 0:
         this.tier = 0;
         break;
      case 1:
         this.tier = 1;
         break;
      case 2:
         this.tier = 2;
         break;
      case 3:
         this.tier = 3;
      }

   }

   /**
    * Steps getMoveSpeed pixels: 0 up, 1 right, 2 down, 3 left. Other values move nothing but still
    * turn and animate through setDirection.
    */
   public void moveStep(int direction) {
      ++this.moveCount;
      int size = this.getMoveSpeed();
      switch(direction) {
      case 0:
         this.posY -= size;
         break;
      case 1:
         this.posX = (short)(size + this.posX);
         break;
      case 2:
         this.posY = (short)(size + this.posY);
         break;
      case 3:
         this.posX -= size;
      }

      this.setDirection(direction);
   }

   /**
    * Filled ellipse under the feet; skipped while an effect lifts the pet. Tier 2 subType 0 gets
    * 30x16 instead of 20x10, and tier 2 subType 1 sits 5 pixels lower.
    */
   public void drawShadow(Renderer renderer, int dx, int dy) {
      if (!this.hasActiveEffect()) {
         renderer.setColor(0);
         int shadowHeight;
         int shadowWidth;
         if (this.tier == 2 && this.subType == 0) {
            shadowHeight = 16;
            shadowWidth = 30;
         } else {
            shadowHeight = 10;
            shadowWidth = 20;
         }

         int shift = 0;
         if (this.tier == 2 && this.subType == 1) {
            shift = 5;
         }

         renderer.fillArc(this.posX + dx - (shadowWidth >> 1), shift + this.posY + dy - (shadowHeight >> 1), shadowWidth, shadowHeight, 0, 360);
      }

   }

   public void readFlags(DataInputStream in) throws IOException {
      this.flags = in.readByte();
      // The skill int is present in the stream only when bit 2 is set; otherwise skillBits keeps
      // its earlier value.
      if ((this.flags & 2) != 0) {
         this.skillBits = in.readInt();
      }

   }

   @Override
   public void reset() {
      super.reset();
      if (this.shadow != null) {
         this.shadow.reset();
      }

      if (this.sprite != null) {
         this.sprite.reset();
      }

      this.shadow = null;
      this.sprite = null;
   }

   public void setStance(byte value) {
      // Tiers 0 and 2 map value 0 or 1 to stance 0 or 1, and tiers 1 and 3 to stance 2 or 3. Other
      // tiers leave stance unchanged, so tier must be set first.
      switch(this.tier) {
      case 0:
         if (value == 0) {
            this.stance = 0;
         } else {
            this.stance = 1;
         }
         break;
      case 1:
         if (value == 0) {
            this.stance = 2;
         } else {
            this.stance = 3;
         }
         break;
      case 2:
         if (value == 0) {
            this.stance = 0;
         } else {
            this.stance = 1;
         }
         break;
      case 3:
         if (value == 0) {
            this.stance = 2;
         } else {
            this.stance = 3;
         }
      }

   }

   public void setDirection(int direction) {
      switch(direction) {
      case 0:
      case 2:
         // Vertical moves derive flipped from the effect actor through toggleMode instead of
         // setting it.
         if (this.hasActiveEffect()) {
            if (this.sprite.phase == 1) {
               this.sprite.setPhase(0);
            }

            this.toggleMode();
         }

         // A pet in action 1, the idle action, switches to action 0 when it turns.
         if (this.animState == 1) {
            this.setAction(0);
         }
         break;
      case 1:
         if (this.hasActiveEffect()) {
            this.sprite.facingLeft = true;
            if (this.sprite.phase == 1) {
               this.sprite.setPhase(0);
            }
         }

         if (this.animState == 1) {
            this.setAction(0);
         }

         this.flipped = true;
         break;
      case 3:
         if (this.hasActiveEffect()) {
            if (this.sprite.phase == 1) {
               this.sprite.setPhase(0);
            }

            this.sprite.facingLeft = false;
         }

         if (this.animState == 1) {
            this.setAction(0);
         }

         this.flipped = false;
      }

      // The effect actor advances on every second call through animTick; the body's own frames
      // follow moveCount.
      if (this.hasActiveEffect() && this.sprite.active) {
         this.toggleMode();
         ++this.animTick;
         if (this.animTick % 2 == 0) {
            this.sprite.advanceFrame();
         }
      }

      if (this.fxId > 0) {
         if (this.moveCount % 4 == 0) {
            this.advanceFrame();
         }
      } else if (this.moveCount % 2 == 0) {
         this.advanceFrame();
      }

      // Hands the trailing child the pet's position as its goal and the pet's speed, which the
      // child's update then chases.
      if (this.shadow != null) {
         this.shadow.goalX = this.posX;
         this.shadow.goalY = this.posY;
         this.shadow.moveSpeed = this.getMoveSpeed();
      }

   }

   public void paint2(Renderer renderer, int x, int y) {
      this.drawWithStatus(renderer, x, y);
   }

   public void syncPosition() {
      if (this.hasActiveEffect()) {
         this.sprite.posX = this.posX;
         this.sprite.posY = this.posY;
      }

   }

   /**
    * Does nothing until bodyData is loaded. The fx actor's phase is overwritten only while in
    * range, and action 11 forces it to phase 1. The body's action changes only for valid linkTable
    * rows and restarts at frame 0.
    */
   public void setAction(int action) {
      if (this.bodyData != null) {
         if (this.fxId > 0 && this.fxSprite != null) {
            if (this.fxSprite.phase >= 0 && this.fxSprite.phase < this.fxSprite.animationLength()) {
               this.fxSprite.phase = action;
               this.fxSprite.frame3 = 0;
            }

            if (action == 11) {
               this.fxSprite.setPhase(1);
            }

            this.fxSprite.facingLeft = this.flipped;
         }

         if (action >= 0 && action < this.bodyData.getLinkCount()) {
            this.animState = action;
            this.frameIndex = 0;
         }
      }

   }

   public void drawWithStatus(Renderer renderer, int x, int y) {
      // Mirror value 2 stands for the horizontal flip in drawParts.
      byte mirror = 0;
      if (this.flipped) {
         mirror = 2;
      }

      // A static display (another scene in focus, which lifts the body itself) skips the effect lift.
      if (this.hasActiveEffect() && this.stage.isCurrent()) {
         Piece.EMPTY.setType(this.sprite.timer, 0);
         this.drawParts(renderer, x, y - Piece.EMPTY.getByteParam(29, (byte)0), mirror);
      } else {
         this.drawParts(renderer, x, y, mirror);
      }

   }

   public boolean hasActiveTeam() {
      // True only while a team is active whose slot 0 holds this pet's timer and any of member
      // slots 1 to 4 is non-zero.
      if (this.stage.manager.worldPanel.activeIndex > 0 && this.stage.manager.worldPanel.scoreTable.getIntValue(0, 0) == this.timer) {
         for(int member = 1; member < 5; ++member) {
            if (this.stage.manager.worldPanel.scoreTable.getIntValue(0, member) != 0) {
               return true;
            }
         }
      }

      return false;
   }

   public void randomizeStats() {
      int look = GameView.randomRange(0, 15);
      // head falls in the three-id group for look>>1, for example look 5 gives base 6. Each stance
      // then gets its own fixed parts for slots 3 and 5.
      int head = GameView.randomRange(0, 2) + (look >> 1) * 3;
      this.subType = (byte)((look >> 1) % 2);
      this.tier = (byte)(look / 4);
      this.setStance((byte)(look % 2));
      int part3;
      int part4;
      switch(this.stance) {
      case 0:
         part3 = 25;
         part4 = 63;
         break;
      case 1:
         part3 = 1;
         part4 = 1;
         break;
      case 2:
         part3 = 51;
         part4 = 0;
         break;
      case 3:
         part3 = 40;
         part4 = 0;
         break;
      default:
         part3 = 0;
         part4 = 0;
      }

      this.setStats(look, head, (short)0, (short)0, (short)part3, (short)part4, (short)0);
      this.setAction(0);
      this.flipped = true;
   }

   public boolean hasSpecialSkill() {
      for(int i = 0; i < 5; ++i) {
         // Checks all five nibbles; unlike drawSkillIcons, it does not stop at a zero nibble.
         if ((this.skillBits >> i * 4 & 15) == 7) {
            return true;
         }
      }

      return false;
   }

   public void tickAnimation() {
      ++this.moveCount;
      if (this.moveCount % 2 == 0) {
         this.advanceFrame();
      }

   }

   public void spawnFx() {
      // Builds a new fx actor in a free slot on each call; unlike spawnChild, it is not stored in
      // stage.units.
      if (this.fxId > 0) {
         short slotId = this.stage.freeSlot();
         this.fxSprite = new MapActor(this.stage, slotId, this.fxId, (byte)14);
      }

   }

   public void spawnChild() {
      // Any previous child is reset first. The new one starts with its goal on the pet, so it
      // stays put until setDirection moves the goal.
      this.releaseChild();
      if (this.childId > 0) {
         short slotId = this.stage.freeSlot();
         this.shadow = new MapActor(this.stage, slotId, this.childId, (byte)8);
         this.shadow.posX = this.posX;
         this.shadow.posY = this.posY;
         this.shadow.goalX = this.posX;
         this.shadow.goalY = this.posY;
         this.stage.units[slotId] = this.shadow;
      }

   }

   @Override
   public int getMoveSpeed() {
      if (this.hasActiveEffect()) {
         Piece.EMPTY.setType(this.sprite.timer, 0);
         // Param 29 of the effect type, default 8, is the same param paint uses as the lift.
         return Piece.EMPTY.getShortParam(29, (short)8);
      } else {
         return 8;
      }
   }

   public void releaseChild() {
      if (this.shadow != null) {
         this.shadow.reset();
         this.shadow = null;
      }

   }

   public void loadBodyData() {
      // Stat-table row 8 gives the body image index and row 9 the animation set for this tier,
      // stance and subType.
      int body = this.stage.manager.findStatIndex(this.tier, this.stance, this.subType);
      this.bodyIndex = this.stage.manager.statTable.getByte((byte)8, body) + 0;
      this.bodyData = this.stage.manager.animationSet[this.stage.manager.statTable.getByte((byte)9, body) + 0];
   }

   public void loadStatTable() {
      int body = this.stage.manager.findStatIndex(this.tier, this.stance, this.subType);
      // Default parts come from stat-table rows 3 to 7 through Inventory.rarityOf; slots 7 and 8
      // both read row 7, and the head in slot 0 is left as it is.
      this.stats[1] = (short)Inventory.rarityOf(this.stage.manager.statTable.getShort((short)3, body));
      this.stats[2] = (short)Inventory.rarityOf(this.stage.manager.statTable.getShort((short)4, body));
      this.stats[3] = (short)Inventory.rarityOf(this.stage.manager.statTable.getShort((short)6, body));
      this.stats[5] = (short)Inventory.rarityOf(this.stage.manager.statTable.getShort((short)5, body));
      this.stats[4] = this.stats[3];
      this.stats[6] = this.stats[5];
      this.stats[7] = (short)Inventory.rarityOf(this.stage.manager.statTable.getShort((short)7, body));
      this.stats[8] = (short)Inventory.rarityOf(this.stage.manager.statTable.getShort((short)7, body));
   }

   public void syncEffect() {
      if (this.hasActiveEffect()) {
         // While the pet itself is inactive, each call triggers the effect actor's onHit.
         if (!this.active) {
            this.sprite.onHit();
         }

         this.sprite.posX = this.posX;
         this.sprite.posY = this.posY;
      }

   }

   public void idle() {
      // The first call after a move only clears the flag. Later calls play the idle animation:
      // phase 1 with half-rate frames for an active effect, else action 1.
      if (this.moved) {
         this.moved = false;
      } else {
         ++this.moveCount;
         if (this.hasActiveEffect()) {
            if (this.sprite.active) {
               if (this.sprite.phase != 1) {
                  this.sprite.setPhase(1);
               }

               this.toggleMode();
               ++this.animTick;
               if (this.animTick % 2 == 0) {
                  this.sprite.advanceFrame();
               }
            }
         } else if (this.animState != 1) {
            this.setAction(1);
         }

         if (this.fxId > 0) {
            if (this.moveCount % 4 == 0) {
               this.advanceFrame();
            }
         } else if (this.moveCount % 2 == 0) {
            this.advanceFrame();
         }

      }
   }

   public boolean advanceFrame() {
      boolean finished;
      if (this.fxId > 0 && this.fxSprite != null) {
         // With an fx actor, its own frame stepping and finished result replace the body's.
         finished = this.fxSprite.advanceFrame();
      } else {
         ++this.frameIndex;
         // Wraps frameIndex. It reports finished when the index lands on the last frame. A pet
         // whose body is not loaded yet (the player entered directly at login) has no frames.
         this.frameIndex %= Math.max(1, this.getFrameCount());
         finished = this.frameIndex == this.getFrameCount() - 1;
      }

      return finished;
   }

   public int getFrameIndex() {
      // Looping actions store frames in pairs, so the frame id sits at 4 + frameIndex*2 instead of
      // 4 + frameIndex.
      return this.hasLoopFlag() ? this.bodyData.linkTable[this.animState][4 + this.frameIndex * 2] : this.bodyData.linkTable[this.animState][4 + this.frameIndex];
   }

   public int getFrameCount() {
      // Zero frames when no body is loaded, which advanceFrame guards against.
      return this.bodyData == null ? 0 : this.bodyData.linkTable[this.animState][1];
   }

   public boolean hasLoopFlag() {
      return this.bodyData.linkTable[this.animState][2] == 1;
   }

   public int getFrameType() {
      return this.bodyData.linkTable[this.animState][3];
   }

   public boolean hasActiveEffect() {
      // A sprite with a timer of zero or less counts as no effect.
      return this.sprite == null ? false : this.sprite.timer > 0;
   }

   public boolean isHighTier() {
      return this.tier >= 2;
   }

   // true on the second side of a camp or guild war (GameState.team odd)
   public boolean isSecondSide() {
      return this.stage.team % 2 != 0;
   }

   // The open stall sells pets (its page is CharacterMenuPanel scene 93, else 86): one of the pets has a stall price.
   public boolean isActive() {
      GameSync sync = this.stage.manager.worldPanel;
      // Stops at once when no gold prices exist. copperPrices is read at the same index, and the
      // non-short-circuit | reads both arrays on each pass.
      for (int i = 0; sync.goldPrices != null && i < sync.goldPrices.length; ++i) {
         if (sync.goldPrices[i] > 0 | sync.copperPrices[i] > 0) {
            return true;
         }
      }

      return false;
   }

   public void toggleMode() {
      // Needs a non-null sprite; the pet faces against the effect actor's facingLeft flag and
      // switches to action 11.
      this.flipped = !this.sprite.facingLeft;
      this.setAction(11);
   }

   public byte getMode() {
      return 0;
   }
}
