/*
 * Represents one unit in a twenty-slot battle. It reads its stats, appearance and status flags
 * from a stream, places itself in its slot, and each render draws its sprite, bars, status icons
 * and speech. After drawing, render also advances an action state machine keyed on the animation
 * number. Moving (10), hitting (3, 5), reacting (8, 9) and casting (13 to 17) each hand off to the
 * next animation, and they reach other units through host.units, calling tick, resetState and
 * loadFlagBits. Status flags arrive as packed bytes and are collected in two 64-bit masks,
 * flagsLow and flagsHigh, until loadFlagBits copies them into the hitFlags byte table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Fighter extends SpriteAnimator {
  private int startX;
  private int startY;
  private int endX;
  private int endY;
  /**
   * Per-step displacement in hundredths of a pixel. startMove sets it so that stepMovement covers
   * the distance in four steps, counted by stepCount.
   */
  private int stepX;
  private int stepY;
  private int stepCount;
  /**
   * Unit indexes hit by skills. hitTargets, updateTargets, onTargetDied and clearDeadTargets skip
   * entries equal to -1, and clearTargets fills every entry with -1.
   */
  private int[] targetSlots;
  private byte[] slotKind;
  private int[] slotTimer;
  private int[] slotDelay;
  /**
   * Set from the last host.addSkillEffect result in hitTargets. updateHitPhase counts it down
   * before calling finishHit.
   */
  private int attackCooldown;
  /**
   * Picks the animation stepMovement switches to on arrival: 0 gives 3, 1 gives 5, and 2 gives
   * animFrame + 13.
   */
  public int attackPhase;
  /**
   * Chooses how tick reacts to a hit. onAttacked resets it to 0, so each setting yields at most
   * one reaction.
   */
  public int attackMode;
  /**
   * Index into host.units of the unit that a spellFlags 8192 cast moves toward.
   */
  public int spellIndex;
  private int animIndex;
  /**
   * Unit that updateWaiting ticks partway through a hit animation; -1 means none.
   */
  public int targetIndex;
  /**
   * Offset added to 13 to pick a cast animation in the 13 to 17 range that render and updateAction
   * handle.
   */
  public int animFrame;
  /**
   * Makes hitTargets fire only once per cast. startCast clears it.
   */
  private boolean castDone;
  private boolean facingLeft;
  /**
   * Counts renderOverlays calls. animTick >> 3 selects which status icon is shown.
   */
  private int animTick;
  private int speechTimer;
  private String speech;
  private int tickCounter;
  /**
   * Shown energy. tick overwrites it with energySaved, which is the value adjustEnergy changes.
   */
  public int energy;
  /**
   * Shown hit points. tick, finishTargetHit and onTargetDied copy hp into it, and adjustHp changes
   * hp.
   */
  public int displayHp;
  public int hp;
  public int maxHp;
  public int maxEnergy;
  public int targetSlot;
  public int spellFlags;
  public int actionState;
  public boolean attacking;
  public boolean dead;
  private String name;
  /**
   * When positive, renderOverlays draws barLength + 1 particles from particle row barLength - 1.
   */
  private byte barLength;
  /**
   * Per-part image levels read by drawSprite, indexed by the same nine part numbers as
   * data.extraData.
   */
  private short[] spellLevels;
  private byte sex;
  private byte bodyType;
  private byte headType;
  private short weaponId;
  /**
   * Key into host.manager.buffSlotB for the TileData that onFrameEnd loads.
   */
  private int modelIndex;
  private int energySaved;
  /**
   * Flag bits waiting to be copied into hitFlags: bits 0 to 63 are held here and bits 64 to 127 in
   * flagsHigh at bit minus 64.
   */
  private long flagsLow;
  private long flagsHigh;
  /**
   * One entry per flag, where a nonzero entry means the flag is active. Index 0 is never read by
   * the icon loops or hasHitFlags, and index 80 blocks isCastReady.
   */
  byte[] hitFlags;

  public Fighter(FightScene scene) {
    super(scene);
    this.stepCount = 0;
    this.facingLeft = false;
    this.attackPhase = 0;
    this.attackMode = 0;
    this.spellIndex = -1;
    this.animIndex = 0;
    this.targetIndex = -1;
    this.animFrame = 0;
    this.castDone = false;
    this.animTick = 0;
    this.speechTimer = 0;
    this.speech = "";
    this.dead = false;
    this.attackCooldown = 0;
    this.targetSlots = new int[20];
    this.slotKind = new byte[20];
    this.slotTimer = new int[20];
    this.slotDelay = new int[20];
    this.initSlots();

    this.hitFlags = new byte[128];
    this.spellLevels = new short[9];
  }

  // Clears a flag both in the byte table and in the packed 128-bit mask.
  private void clearFlag(int bit) {
    this.hitFlags[bit] = 0;
    if (bit < 64) {
      // The OR followed by subtracting the same mask clears exactly that bit, whether or not it
      // was set before.
      this.flagsLow |= 1L << bit;
      this.flagsLow -= 1L << bit;
    } else {
      this.flagsHigh |= 1L << bit - 64;
      this.flagsHigh -= 1L << bit - 64;
    }
  }

  /**
   * Does nothing while width is 0. Elsewhere width serves as a pet index in modes 2 and 3, and
   * both ready checks treat 0 as an empty slot.
   */
  public void update() {
    if (this.width != 0) {
      this.updateSlotPosition();
      // Mode 1 builds a character from appearance tables. Modes 2 and 3 use width as a pet index,
      // and mode 10 uses weaponId. In render, mirrored decides whether the real sprite or a
      // placeholder is drawn.
      switch (this.blendMode) {
        case 1:
          // Units in slots below 10 stand on the alpha 0 side, so a character there faces left
          // while a pet faces right.
          if (this.unitType < 10) {
            this.facingLeft = true;
          } else {
            this.facingLeft = false;
          }
          this.loadAppearance();
          this.setAnimation(2);
          this.mirrored = true;
          break;
        case 2:
        case 3:
          if (this.unitType < 10) {
            this.facingLeft = false;
          } else {
            this.facingLeft = true;
          }
          // modelIndex must be set before onFrameEnd, because onFrameEnd looks up the TileData by
          // it and sets mirrored from whether it was found.
          this.modelIndex = this.host.manager.petAnimIds[this.width];
          this.animIndex = this.host.manager.petImageIds[this.width];
          this.mirrored = false;
          this.onFrameEnd();
          this.setAnimation(2);
          break;
        case 10:
          this.modelIndex = this.host.manager.petAnimIds[this.weaponId];
          this.animIndex = this.host.manager.petImageIds[this.weaponId];
          this.mirrored = false;
          this.onFrameEnd();
          this.setAnimation(2);
          break;
        default:
          break;
      }

      // Runs for every mode, so a unit loaded with no hit points starts in the death pose (12).
      if (this.hp <= 0) {
        this.dead = true;
        this.setAnimation(12);
      }

    }
  }

  /**
   * Clamps hp into 0..maxHp. Example: with hp 30 and maxHp 50, a delta of -40 gives 0 and a delta
   * of +100 gives 50. displayHp is updated later, when tick copies hp into it.
   */
  public void adjustHp(int delta) {
    this.hp += delta;
    if (this.hp < 0) {
      this.hp = 0;
    }

    if (this.hp >= this.maxHp) {
      this.hp = this.maxHp;
    }

  }

  public void onAttacked(int animation, int attacker) {
    this.attackMode = 0;
    // A hit credited to the unit itself only ends its attack and plays no reaction. A reaction
    // plays only while the shown hit points are above zero.
    if (attacker == this.unitType) {
      this.stopAttack();
    } else if (this.displayHp > 0) {
      this.setAnimation(animation);
    }

  }

  public void startMove(int fromX, int fromY, int toX, int toY) {
    this.startX = fromX;
    this.startY = fromY;
    this.endX = toX;
    this.endY = toY;
    // Stops 60 px off the target's X: to the right for alpha 0 units and to the left for the
    // others.
    if (this.alpha == 0) {
      this.endX += 60;
    } else {
      this.endX -= 60;
    }

    this.setAnimation(10);
    // Fixed point at 100 per pixel over 4 steps. Example: moving 100 px gives stepX 2500, so each
    // stepMovement call adds 25 px. The fraction is dropped at every step, so 10 px gives 250 and
    // each step adds 2 px.
    this.stepX = (this.endX - this.startX) * 100 / 4;
    this.stepY = (this.endY - this.startY) * 100 / 4;
    this.stepCount = 0;
  }

  public void shootProjectile(int value, int target, int extra, int mode, byte kind) {
    String message = "hp change attack Idx" + (int) this.unitType;
    String aimMessage = "aim" + target;
    int amount = -value;
    int effectType;
    // A positive value becomes a negative amount and effect type 2. Otherwise mode 0 gives type 1
    // and any other mode gives type 0. Example: value 15 gives amount -15 and type 2, and value
    // -10 with mode 0 gives type 1.
    if (amount < 0) {
      effectType = 2;
    } else if (mode == 0) {
      effectType = 1;
    } else {
      effectType = 0;
    }

    int targetY = this.getSlotY(target);
    // An extra of -1 raises the effect 20 px, passes 0 as extra, and then marks the created effect
    // by setting its width to 1.
    if (extra == -1) {
      targetY -= 20;
    }

    int effect = this.host.addDamageEffect(amount, this.unitType, target, this.getSlotX(target), targetY, extra == -1 ? 0 : extra, effectType, kind);
    if (extra == -1) {
      this.host.effects[effect].width = 1;
    }

  }

  public void render(Renderer renderer) {
    // Without loaded animation data, only a placeholder is drawn, and the action state machine
    // below does not advance.
    if (!this.mirrored) {
      GameView.graphics.drawSprite(this.host.manager.fontLarge.getEntry(10), this.screenX, this.screenY + 8, 33);
    } else {
      int flip = 0;
      if (this.facingLeft) {
        flip = 2;
      }

      // Most animations advance one frame on even frame counts. Animation 3 advances every frame
      // unless the unit is a character. Animations 13 to 17 are never advanced here because
      // updateHitPhase steps them. Animation 12 draws fixed image 101.
      switch (this.animation) {
        case 2:
        case 4:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
          if (GameView.frameCount % 2 == 0) {
            this.nextFrame();
          }

          this.drawSprite(renderer, this.screenX, this.screenY, flip);
          break;
        case 3:
          if (this.blendMode == 1) {
            if (GameView.frameCount % 2 == 0) {
              this.nextFrame();
            }
          } else {
            this.nextFrame();
          }

          this.drawSprite(renderer, this.screenX, this.screenY, flip);
          break;
        case 5:
          if (GameView.frameCount % 2 == 0) {
            this.nextFrame();
          }

          this.drawSprite(renderer, this.screenX, this.screenY, flip);
          break;
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
          this.drawSprite(renderer, this.screenX, this.screenY, flip);
          break;
        case 11:
        default:
          if (GameView.frameCount % 2 == 0) {
            this.nextFrame();
          }

          this.drawSprite(renderer, this.screenX, this.screenY, flip);
          break;
        case 12:
          if (this.blendMode == 1) {
            // Both branches choose the same way: the alpha 1 side draws through
            // GameView.drawImageAnchored and the other side through the renderer.
            if (this.alpha == 1) {
              GameView.drawImageAnchored(this.host.images.getEntry(101), this.screenX, this.screenY, 33);
            } else {
              renderer.drawSprite(this.host.images.getEntry(101), this.screenX, this.screenY, 33);
            }
          } else if (this.alpha == 1) {
            GameView.drawImageAnchored(this.host.images.getEntry(101), this.screenX, this.screenY, 33);
          } else {
            renderer.drawSprite(this.host.images.getEntry(101), this.screenX, this.screenY, 33);
          }
      }

      this.renderOverlays(renderer);
      this.drawSpeech(renderer);
      // Runs after drawing, so the state machine advances once per rendered frame.
      this.updateAction();
    }

  }

  public void drawSprite(Renderer renderer, int x, int y, int flip) {
    if (this.visible) {
      // A flip of 0 falls back to the sprite's own getFlip value.
      int defaultFlip = this.getFlip();
      if (flip == 0) {
        flip = defaultFlip;
      }

      int cell = this.getCellIndex();
      // Each stripTable row stores the strip count at index 1 and then, from index 8, four ints
      // per strip: point index, negated X offset, negated Y offset and transform. Each pointTable
      // row gives the source x, y, width and height.
      int stripCount = this.data.stripTable[cell][1];
      int strip = 0;

      for (int offset = 8; strip < stripCount; offset += 4) {
        int pointIndex = this.data.stripTable[cell][offset + 0];
        int offsetX = -this.data.stripTable[cell][offset + 1];
        int offsetY = -this.data.stripTable[cell][offset + 2];
        int drawX = x - offsetX;
        int drawY = y - offsetY;
        int transform = this.data.stripTable[cell][offset + 3];
        int srcX = this.data.pointTable[pointIndex][0];
        int srcY = this.data.pointTable[pointIndex][1];
        int srcWidth = this.data.pointTable[pointIndex][2];
        int srcHeight = this.data.pointTable[pointIndex][3];
        int finalTransform;
        if (flip != 0) {
          // transformTable merges the strip's own transform with the flip, and the switch moves
          // the anchor to the mirrored edge. Transforms above 3 use srcHeight horizontally because
          // the strip is drawn rotated. Flips 4 to 7 swap the axes.
          finalTransform = TileData.transformTable[transform][flip];
          switch (flip) {
            case 0:
              break;
            case 1:
              drawY = y - (srcHeight - offsetY);
              break;
            case 2:
              if (transform > 3) {
                switch (transform) {
                  case 4:
                    drawX = x - (srcHeight - offsetX);
                    break;
                  default:
                    drawX = x - (srcHeight - offsetX);
                }
              } else {
                drawX = x - (srcWidth - offsetX);
              }
              break;
            case 3:
              drawY = y - (srcHeight - offsetY);
              drawX = x - (srcWidth - offsetX);
              break;
            case 4:
              drawY = y - offsetX;
              drawX = x - offsetY;
              break;
            case 5:
              drawY = y - offsetX;
              drawX = x - (srcHeight - offsetY);
              break;
            case 6:
              drawY = y - (srcWidth - offsetX);
              drawX = x - offsetY;
              break;
            case 7:
              drawY = y - (srcWidth - offsetX);
              drawX = x - (srcHeight - offsetY);
              break;
            default:
              break;
          }
        } else {
          finalTransform = transform;
        }

        // For a character, a strip whose point index matches one of the nine part slots is
        // replaced by that part's equipment image at its spellLevels level. Part 0 is shifted up
        // by one. A level of 0 hides the strip, since drawn is still set. The base region from
        // tileArchive is drawn only when no part matched.
        if (this.blendMode == 1) {
          boolean drawn = false;
          int statIndex = this.host.manager.findStatIndex(this.bodyType, this.headType, this.sex);
          byte sheetId = this.host.manager.statTable.getByte((byte) 9, statIndex);

          for (int part = 0; part < 9; ++part) {
            if (this.data.extraData[part] != -1 && this.data.extraData[part] == pointIndex) {
              int level = this.spellLevels[part];
              if (part == 0) {
                ++level;
              }

              if (level == 0) {
                drawn = true;
              } else {
                Tile tile = Tile.getCell(sheetId, part);
                Bitmapper image = tile.getEntry(level);
                if (image != null) {
                  int coordX = tile.computeCoordFor(level, finalTransform, true, image);
                  int coordY = tile.computeCoordFor(level, finalTransform, false, image);
                  TileData.drawTransformed(renderer, image, 0, 0, image.getWidth(), image.getHeight(), finalTransform, coordX + drawX, drawY + coordY, 20);
                }

                drawn = true;
              }
            }
          }

          if (!drawn) {
            TileData.drawTransformed(renderer, this.host.tileArchive.getEntry(this.baseImage + 0), srcX, srcY, srcWidth, srcHeight, finalTransform, drawX, drawY, 20);
          }
        }

        // Pet images load asynchronously: while buffSlotA still returns the default, the whole
        // draw is abandoned, including the remaining strips.
        if (this.blendMode == 3 || this.blendMode == 2 || this.blendMode == 10) {
          Bitmapper image = this.host.manager.buffSlotA.getOrLoad(this.animIndex, IndexedCache.defaultValue);
          if (image == IndexedCache.defaultValue) {
            return;
          }

          TileData.drawTransformed(renderer, image, srcX, srcY, srcWidth, srcHeight, finalTransform, drawX, drawY, 20);
        }

        ++strip;
      }

    }
  }

  public void load(PacketRecord record, DataInputStream stream) throws IOException {
    // Wire order: mode, id (width), hit points (which seed hp as well), max hit points, energy
    // (which also seeds energySaved), max energy, name, one skipped byte, bar length, a flag byte
    // count and the flag bytes. Characters then add appearance data.
    this.blendMode = stream.readByte();
    this.width = stream.readInt();
    this.displayHp = stream.readInt();
    this.hp = this.displayHp;
    this.maxHp = stream.readInt();
    this.energy = stream.readInt();
    this.energySaved = this.energy;
    this.maxEnergy = stream.readInt();
    this.name = record.readString();
    stream.readByte();
    this.barLength = stream.readByte();
    this.resetHitFlags();
    // Each flag is read as a single byte and widened, so for a non-negative byte only the lowest
    // field of applyFlagBytes names a real bit and the other three set bit 0. loadFlagBits never
    // copies bit 0.
    byte flagCount = stream.readByte();
    this.flagsLow = 0L;
    this.flagsHigh = 0L;

    for (int i = 0; i < flagCount; ++i) {
      this.applyFlagBytes(stream.readByte());
    }

    this.loadFlagBits();
    if (this.blendMode == 1) {
      this.sex = (byte) (stream.readByte() & 1);
      this.bodyType = stream.readByte();
      this.headType = stream.readByte();
      // Part 0 is one byte and the others are shorts. Parts 4, 6 and 7 are not sent and copy parts
      // 3, 5 and 8.
      this.spellLevels[0] = (short) stream.readByte();
      this.spellLevels[1] = stream.readShort();
      this.spellLevels[2] = stream.readShort();
      this.spellLevels[3] = stream.readShort();
      this.spellLevels[4] = this.spellLevels[3];
      this.spellLevels[5] = stream.readShort();
      this.spellLevels[6] = this.spellLevels[5];
      this.spellLevels[8] = stream.readShort();
      this.spellLevels[7] = this.spellLevels[8];
      this.weaponId = stream.readShort();
      // A positive weaponId turns the character into pet mode 10, and update then uses weaponId as
      // the pet index.
      if (this.weaponId > 0) {
        this.blendMode = 10;
      }
    }

    // Applies the mode just read: it positions the unit, loads its graphics, and sets the death
    // pose if hp is 0.
    this.update();
    this.animFrame = 0;
    this.speechTimer = 0;
  }

  public void setSpeech(String text) {
    // Empty text keeps the current speech. The 20 is the number of drawSpeech calls the bubble
    // stays up.
    if (text.length() != 0) {
      this.speechTimer = 20;
      this.speech = text;
    }

  }

  @Override
  protected void onFrameEnd() {
    this.data = (TileData) this.host.manager.buffSlotB.get(this.modelIndex);
    this.mirrored = this.data != null;
  }

  /**
   * Only energySaved is clamped here. tick later copies it into energy, which is the value the
   * bars show.
   */
  public void adjustEnergy(int delta) {
    this.energySaved += delta;
    if (this.energySaved < 0) {
      this.energySaved = 0;
    }

    if (this.energySaved >= this.maxEnergy) {
      this.energySaved = this.maxEnergy;
    }

  }

  public void startCast(int fromX, int fromY, int toX, int toY) {
    this.castDone = false;
    String message = "start cast " + (int) this.unitType;
    this.startX = fromX;
    this.startY = fromY;
    this.endX = toX;
    this.endY = toY;
    // The same 60 px offset startMove applies. A spellFlags 8192 cast then replaces these
    // endpoints with the position of unit spellIndex.
    if (this.alpha == 0) {
      this.endX += 60;
    } else {
      this.endX -= 60;
    }

    // Phase 2 makes stepMovement start the cast animation animFrame + 13 once the move finishes.
    // Any spellFlags value other than 8192, 4096 included, starts that animation in place.
    this.attackPhase = 2;
    switch (this.spellFlags) {
      case 4096:
        this.setAnimation(this.animFrame + 13);
        break;
      case 8192:
        this.startMove(this.screenX, this.screenY, this.host.units[this.spellIndex].screenX, this.host.units[this.spellIndex].screenY);
        break;
      default:
        this.setAnimation(this.animFrame + 13);
    }

  }

  public void renderOverlays(Renderer renderer) {
    if (this.displayHp > 0) {
      this.drawAimIcon(renderer);
      // barLength - 1 selects the particle row and barLength + 1 the number of particles drawn.
      if (this.barLength > 0) {
        this.spawnParticles(0, -10, this.barLength - 1, this.barLength + 1);
      }

      if (this.isRangedAction()) {
        // Bars sit right of alpha 0 units and left of the others.
        int barX = this.screenX + 15 + 2;
        if (this.alpha != 0) {
          barX = this.screenX - 30;
        }

        // Bars and the name appear only in the listed scenes, or when the unit is in reaction
        // animation 8 or 9.
        if (this.host.manager.guildPanel.sceneId == 201 || this.host.manager.guildPanel.sceneId == 203 || this.host.manager.guildPanel.sceneId == 204 || this.host.manager.guildPanel.sceneId == 222 || this.host.manager.guildPanel.sceneId == 210 || this.host.manager.guildPanel.sceneId == 211 || this.host.manager.guildPanel.sceneId == 226 || this.host.manager.guildPanel.sceneId == 221 || this.host.manager.guildPanel.sceneId == 225 || this.host.manager.guildPanel.sceneId == 208 || this.animation == 9 || this.animation == 8) {
          renderer.drawSprite(this.host.images.getEntry(120), barX - 3, this.screenY - 2, 36);
          // The hit point bar is 27 px tall. Mode 3 units get a full-height energy bar drawn as
          // maxEnergy out of maxEnergy, and others get a 25 px bar showing current energy.
          this.host.manager.drawVerticalBarFill(GameView.graphics, barX, this.screenY - 27 - 5, 2, 27, this.maxHp, this.displayHp, 0);
          if (this.blendMode == 3) {
            this.host.manager.drawVerticalBarFill(GameView.graphics, barX + 2 + 1, this.screenY - 27 - 5, 2, 27, this.maxEnergy, this.maxEnergy, 0);
          } else {
            this.host.manager.drawVerticalBarFill(GameView.graphics, barX + 2 + 1, this.screenY - 25 - 5, 2, 25, this.maxEnergy, this.energy, 0);
          }

          GameMain.drawOutlinedText(renderer, this.name, this.screenX, this.screenY, 16777215, 0, 17);
        }
      }

      if (this.hasHitFlags()) {
        ++this.animTick;
        int flagCount = 0;

        for (int bit = 1; bit < 128; ++bit) {
          if (this.hitFlags[bit] != 0) {
            ++flagCount;
          }
        }

        if (flagCount != 0) {
          int shown = 0;

          // Cycle through the active flag icons, one every eight ticks.
          for (int bit = 1; bit < 128; ++bit) {
            if (this.hitFlags[bit] != 0) {
              if ((this.animTick >> 3) % flagCount == shown) {
                // Each icon image holds eight 20 px cells per row of flags. Example: flag 19 uses
                // image 90, source x 60.
                int column = bit % 8;
                int row = bit / 8;
                if (this.alpha == 0) {
                  renderer.drawSpriteClipped(this.host.images.getEntry(88 + row), column * 20, 0, 20, 20, 0, this.screenX + 15, this.screenY - 30, 33);
                } else {
                  renderer.drawSpriteClipped(this.host.images.getEntry(88 + row), column * 20, 0, 20, 20, 0, this.screenX - 15, this.screenY - 30, 33);
                }
              }

              ++shown;
            }
          }
        }
      }

    }
  }

  public int getSlotX(int slot) {
    int result = 0;
    // Slots 0 to 4 are the front positions, and 5 to 9 are the same rows 50 px further left. Slots
    // 10 to 14 are the back positions, and 15 to 19 are 50 px further right. Any other slot gives
    // 0. Example: slot 7 gives enemyFrontX[2] - 50.
    if (slot < 5) {
      result = this.host.enemyFrontX[slot];
    }

    if (slot >= 5 && slot < 10) {
      result = this.host.enemyFrontX[slot - 5] - 50;
    }

    if (slot < 15 && slot >= 10) {
      result = this.host.enemyBackX[slot - 10];
    }

    if (slot >= 15 && slot < 20) {
      result = this.host.enemyBackX[slot - 15] + 50;
    }

    return result;
  }

  /**
   * Snaps the unit to its own slot using the getSlotX layout. It also sets alpha to 0 for slots
   * below 10 and to 1 for slots 10 to 19, and alpha serves as the side flag elsewhere. Unit types
   * of 20 or more keep their position and alpha.
   */
  public void updateSlotPosition() {
    if (this.unitType < 5) {
      this.screenX = this.host.enemyFrontX[this.unitType];
      this.screenY = this.host.enemyFrontY[this.unitType];
      this.alpha = 0;
    }

    if (this.unitType < 15 && this.unitType >= 10) {
      this.screenX = this.host.enemyBackX[this.unitType - 10];
      this.screenY = this.host.enemyBackY[this.unitType - 10];
      this.alpha = 1;
    }

    if (this.unitType >= 5 && this.unitType < 10) {
      this.screenX = this.host.enemyFrontX[this.unitType - 5] - 50;
      this.screenY = this.host.enemyFrontY[this.unitType - 5];
      this.alpha = 0;
    }

    if (this.unitType >= 15 && this.unitType < 20) {
      this.screenX = this.host.enemyBackX[this.unitType - 15] + 50;
      this.screenY = this.host.enemyBackY[this.unitType - 15];
      this.alpha = 1;
    }

  }

  public void shootAt(int value, int target, int extra, int mode) {
    String message = "attack Idx" + (int) this.unitType;
    String aimMessage = "aim" + target;
    int amount = -value;
    int effectType;
    if (amount < 0) {
      effectType = 2;
    } else if (mode == 0) {
      effectType = 1;
    } else {
      effectType = 0;
    }

    // The same as shootProjectile, but without the 20 px raise and always with effect kind 7.
    int effect = this.host.addDamageEffect(amount, this.unitType, target, this.getSlotX(target), this.getSlotY(target), extra == -1 ? 0 : extra, effectType, (byte) 7);
    if (extra == -1) {
      this.host.effects[effect].width = 1;
    }

  }

  public void drawAimIcon(Renderer renderer) {
    int bounce;
    // The icon rises 2 px for 3 of every 8 frames.
    if (GameView.frameCount % 8 < 3) {
      bounce = 2;
    } else {
      bounce = 0;
    }

    // Bit unitType of host.rewardSeed turns the icon on, and mode 3 units never show it.
    if ((this.host.rewardSeed & 1 << this.unitType) != 0 && this.blendMode != 3) {
      if (this.alpha == 0) {
        renderer.drawSprite(this.host.images.getEntry(27), this.screenX - 20, this.screenY - 30 - bounce, 33);
      } else {
        renderer.drawSprite(this.host.images.getEntry(27), this.screenX + 20, this.screenY - 30 - bounce, 33);
      }
    }

  }

  /**
   * Same slot layout as getSlotX, with each pair of slots sharing a Y.
   */
  public int getSlotY(int slot) {
    // The short result is widened on return, and any slot outside 0 to 19 gives 0.
    short result = 0;
    if (slot < 5) {
      result = this.host.enemyFrontY[slot];
    }

    if (slot >= 5 && slot < 10) {
      result = this.host.enemyFrontY[slot - 5];
    }

    if (slot < 15 && slot >= 10) {
      result = this.host.enemyBackY[slot - 10];
    }

    if (slot >= 15 && slot < 20) {
      result = this.host.enemyBackY[slot - 15];
    }

    return result;
  }

  public void loadAppearance() {
    // Column 8 of the stat row gives the base tile image, and column 9 gives the animation set
    // that becomes this.data.
    int statIndex = this.host.manager.findStatIndex(this.bodyType, this.headType, this.sex);
    String sexMessage = "set sex" + (int) this.sex;
    this.baseImage = this.host.manager.statTable.getByte((byte) 8, statIndex) + 0;
    String imageMessage = "set pngId" + (int) this.host.manager.statTable.getByte((byte) 8, statIndex);
    String sheetMessage = "set spId" + (int) this.host.manager.statTable.getByte((byte) 9, statIndex);
    this.data = this.host.manager.animationSet[this.host.manager.statTable.getByte((byte) 9, statIndex) + 0];
  }

  protected void spawnParticles(int offsetX, int offsetY, int row, int count) {
    // Advancing once per call moves the sample window, which animates the particles.
    this.tickCounter++;
    int baseX = this.screenX + offsetX - 20;
    int baseY = this.screenY + offsetY - 20;

    // Particle offsets come from two packed tables of sixteen 4-bit values.
    for (int i = 0; i < count; ++i) {
      // The + binds before the &, so the index wraps over 0 to 15. A 4-bit value is scaled by 40
      // >> 4 to 0..37 px from a base 20 px up and left. Example: a value of 8 maps to 20 px and
      // lands exactly on the offset point.
      int index = this.tickCounter + i & 15;
      this.drawParticle(((int) (1044021013500875430L >> index * 4 & 15L) * 40 >> 4) + baseX,
          ((int) (1830136316859001725L >> index * 4 & 15L) * 40 >> 4) + baseY, row, (this.tickCounter + this.tickCounter + i) % 5);
    }

  }

  public boolean drawSpeech(Renderer renderer) {
    if (this.hp > 0 && this.speechTimer > 0) {
      // The box is 18 px wider than the text, centred on the unit and 80 px above it. X is clamped
      // so the whole box stays inside 0..320, and Y to 0..480.
      int boxWidth = GameView.font.measureText(this.speech) + 18;
      int boxX = this.screenX - (boxWidth >> 1);
      int boxY = this.screenY - 80;
      int clampedX = GameView.clamp(boxX, 0, 320 - boxWidth);
      int clampedY = GameView.clamp(boxY, 0, 480);
      this.host.manager.inventoryPanel.drawFrame(renderer, clampedX, clampedY, boxWidth, this.speechTimer);
      renderer.setColor(0);
      renderer.drawString(this.speech, (boxWidth >> 1) + clampedX, clampedY + 4, 17);
      // Passing speechTimer to drawFrame before the decrement lets the frame follow the remaining
      // time. Returns true only when a bubble was drawn.
      --this.speechTimer;
      return true;
    } else {
      return false;
    }
  }

  public void updateAction() {
    // 3 and 5 wait for a hit to land, 8 and 9 wait for a reaction to end, 10 moves, and 13 to 17
    // cast. Every other animation, death (12) included, has no per-frame logic.
    switch (this.animation) {
      case 3:
        this.updateWaiting();
        break;
      case 5:
        this.updateWaiting();
        break;
      case 6:
      case 7:
      case 11:
      default:
        break;
      case 8:
      case 9:
        this.updateAttackWait();
        break;
      case 10:
        this.stepMovement();
        break;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        this.updateHitPhase();
        break;
      case 12:
    }

  }

  public void hitTargets(int skill) {
    // attackCooldown keeps only the value returned for the last target. Each target is then ticked
    // with this unit as the attacker, so its reaction runs right away.
    for (int i = 0; i < 20; ++i) {
      if (this.targetSlots[i] != -1) {
        this.attackCooldown = this.host.addSkillEffect(skill, this.unitType, this.targetSlots[i], this.getSlotX(this.targetSlots[i]), this.getSlotY(this.targetSlots[i]));
        this.host.units[this.targetSlots[i]].tick(this.unitType);
      }
    }

  }

  protected void drawParticle(int x, int y, int row, int column) {
    // Draws the 9x9 cell at the given column and row of image 76, centred on the point.
    GameView.drawRegion(this.host.images.getEntry(76), x - 4, y - 4, column * 9, row * 9, 9, 9);
  }

  public boolean isRangedAction() {
    // Animations 2, 4, 6, 7, 8 and 9. renderOverlays shows bars only during these.
    return this.animation == 2 || this.animation == 4 || this.animation == 8 || this.animation == 7 || this.animation == 6 || this.animation == 9;
  }

  /**
   * Sets up to four flag bits, one per byte of packed, and reports whether any of them lies in
   * 80..95. Example: 0x5A03 sets bits 3 and 90 (plus bit 0 twice) and returns true.
   */
  public boolean applyFlagBytes(int packed) {
    int first = packed & 255;
    int second = packed >> 8 & 255;
    int third = packed >> 16 & 255;
    int fourth = packed >> 24 & 255;
    this.setFlagBit(first);
    this.setFlagBit(second);
    this.setFlagBit(third);
    this.setFlagBit(fourth);
    return first >= 80 && first < 96 ? true : (second >= 80 && second < 96 ? true : (third >= 80 && third < 96 ? true : fourth >= 80 && fourth < 96));
  }

  public void stepMovement() {
    // After four steps the animation is chosen by attackPhase. Any other phase leaves animation
    // 10, so every later call returns here without moving.
    if (this.stepCount >= 4) {
      switch (this.attackPhase) {
        case 0:
          this.setAnimation(3);
          return;
        case 1:
          this.setAnimation(5);
          return;
        case 2:
          this.setAnimation(this.animFrame + 13);
          return;
        default:
          return;
      }
    } else {
      this.screenX = (this.screenX * 100 + this.stepX) / 100;
      this.screenY = (this.screenY * 100 + this.stepY) / 100;
      ++this.stepCount;
    }
  }

  public void setFlagBit(int bit) {
    if (bit < 64) {
      this.flagsLow |= 1L << bit;
    } else {
      this.flagsHigh |= 1L << bit - 64;
    }

  }

  /**
   * Only the byte table and dead are reset. The pending masks are kept, and load clears them
   * itself.
   */
  public void resetHitFlags() {
    this.hitFlags = null;
    this.hitFlags = new byte[128];
    this.dead = false;
  }

  /**
   * Clears four flags packed one per byte. A zero byte clears entry 0 and bit 0.
   */
  public void setFlags32(int packed) {
    this.clearFlag(packed & 255);
    this.clearFlag(packed >> 8 & 255);
    this.clearFlag(packed >> 16 & 255);
    this.clearFlag(packed >> 24 & 255);
  }

  public void addTarget(int slot) {
    // Duplicates are ignored, and when none of the 20 entries holds -1 the slot is dropped.
    for (int i = 0; i < 20; ++i) {
      if (this.targetSlots[i] == slot) {
        return;
      }
    }

    for (int i = 0; i < 20; ++i) {
      if (this.targetSlots[i] == -1) {
        this.targetSlots[i] = slot;
        return;
      }
    }

  }

  public boolean hasHitFlags() {
    boolean found = false;

    // Starts at 1, so entry 0 never counts as an active flag.
    for (int bit = 1; bit < 128; ++bit) {
      if (this.hitFlags[bit] != 0) {
        found = true;
        break;
      }
    }

    return found;
  }

  public void updateTargets() {
    for (int i = 0; i < 20; ++i) {
      if (this.targetSlots[i] != -1) {
        this.host.units[this.targetSlots[i]].loadFlagBits();
      }
    }

  }

  /**
   * Called on the unit being hit, with the attacker's slot. Damage and the shown values come from
   * the host's effect sums, after which displayHp and energy follow hp and energySaved.
   */
  public void tick(int attacker) {
    this.host.activateEffects(attacker, (int) this.unitType);
    int damage = this.host.sumDamage(attacker, this.unitType, 7);
    this.energy -= damage;
    if (this.energy < 0) {
      this.energy = 0;
    }
    if (this.energy >= this.maxEnergy) {
      this.energy = this.maxEnergy;
    }
    this.energy = this.energySaved;
    this.host.sumDamage(attacker, this.unitType, 4);
    if (this.displayHp < 0) {
      this.displayHp = 0;
    }
    if (this.displayHp >= this.maxHp) {
      this.displayHp = this.maxHp;
    }
    this.displayHp = this.hp;
    // A dead unit with hit points comes back to life. A dead unit not yet in pose 12 is put into
    // it, and the tick ends there.
    if (this.dead && this.hp > 0) {
      this.revive();
      this.actionState = 0;
    } else {
      if (this.dead) {
        this.displayHp = 0;
        if (this.dead && this.animation != 12) {
          this.resetState();
          this.actionState = 0;
          return;
        }
      }
      // Modes 1, 3 and 4 play reaction 9, and mode 2 adds unit effect 22 and plays reaction 8.
      // Each fires only while actionState is set.
      switch (this.attackMode) {
        case 1:
        case 3:
        case 4:
          if (this.actionState != 0) {
            this.onAttacked(9, attacker);
          }
          break;
        case 2:
          if (this.actionState != 0) {
            this.host.addUnitEffect(22, this.unitType, this.unitType);
            this.onAttacked(8, attacker);
          }
          break;
        default:
          break;
      }
    }
  }

  public void loadFlagBits() {
    // Each set bit is moved into hitFlags and cleared from the mask, so it is applied once.
    // Entries already set stay set. Bit 0 is skipped because the loop starts at 1.
    for (int bit = 1; bit < 64; bit++) {
      if ((this.flagsLow & 1L << bit) != 0L) {
        this.hitFlags[bit] = 1;
        this.flagsLow |= 1L << bit;
        this.flagsLow -= 1L << bit;
      }
    }
    for (int bit = 64; bit < 128; bit++) {
      if ((this.flagsHigh & 1L << bit - 64) != 0L) {
        this.hitFlags[bit] = 1;
        this.flagsHigh |= 1L << bit - 64;
        this.flagsHigh -= 1L << bit - 64;
      }
    }
  }

  /**
   * slot must index host.units. finishHit passes the unit's own slot, which applies both effect
   * sums to itself.
   */
  public void finishTargetHit(int slot) {
    this.host.sumDamage(slot, slot, 8);
    this.host.sumDamage(slot, this.unitType, 9);
    this.host.units[slot].displayHp = this.host.units[slot].hp;
    if (this.host.units[slot].dead && this.host.units[slot].hp <= 0) {
      this.host.units[slot].displayHp = 0;
      this.host.units[slot].resetState();
    }

  }

  public void clearTargets() {
    for (int i = 0; i < 20; ++i) {
      this.targetSlots[i] = -1;
    }

  }

  public void onTargetDied(int attacker) {
    this.host.sumDamage(attacker, this.unitType, 8);
    this.displayHp = this.hp;
    // A death here also resets actionState on every unit in this unit's target list.
    if (this.dead && this.hp <= 0) {
      this.displayHp = 0;
      this.resetState();

      for (int i = 0; i < 20; ++i) {
        if (this.targetSlots[i] != -1) {
          this.host.units[this.targetSlots[i]].actionState = 0;
        }
      }
    }

  }

  public void initSlots() {
    for (int i = 0; i < 20; ++i) {
      this.slotKind[i] = -1;
      this.slotTimer[i] = 0;
      this.slotDelay[i] = 0;
    }

  }

  @Override
  public void setAnimation(int anim) {
    // Once a dead unit is in death pose 12, every change is refused, so revive must clear dead
    // before setting an animation. Changing animation restarts it at frame 0.
    if (!this.dead || this.animation != 12) {
      this.animation = anim;
      this.frame = 0;
      String message = "p:" + (int) this.unitType + " , set action: " + anim;
    }
  }

  public void updateAttackWait() {
    // Runs on even frame counts, the same rate at which render advances 8 and 9.
    if (GameView.frameCount % 2 == 0) {
      switch (this.attackMode) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
          // Waits for the last frame. Example: with 6 frames it returns to idle at frame 5. An
          // animation with 1 frame or none has a lastFrame of 0 or less and returns at once.
          int lastFrame = this.getFrameCount() - 1;
          if (this.frame != lastFrame && lastFrame > 0) {
            break;
          }

          this.setAnimation(2);
          if (this.dead) {
            this.displayHp = 0;
            this.resetState();
          }

          this.actionState = 0;
          break;
        default:
          break;
      }
    }
  }

  public void updateWaiting() {
    int frameCount = this.getFrameCount();
    // A character's hit animation advances only on even frames in render, so it is checked at that
    // rate too.
    int interval = this.blendMode != 1 ? 1 : 2;

    if (GameView.frameCount % interval == 0) {
      if (this.targetIndex >= 0) {
        // The target is ticked at frame frameCount - lead, where lead is at least 1. Example: 12
        // own frames and a target reaction of 4 frames give lead 6, so the tick fires at frame 6.
        // If the target's reaction has 11 frames, lead is -1 and the tick fires at frame 11.
        int lead = frameCount - this.host.units[this.targetIndex].getFrameCountOf(9) - 2;
        if (frameCount - (lead <= 0 ? 1 : lead) == this.frame) {
          this.host.units[this.targetIndex].tick(this.unitType);
        }
      }

      if (this.frame == this.getFrameCount() - 1 || this.getFrameCount() <= 0) {
        this.finishHit();
      }

    }
  }

  public void finishHit() {
    // Order: apply this unit's pending sums, snap back from any move, notify the host, return to
    // idle if alive, put dead targets into the death pose, and clear targetIndex and the attack
    // state.
    this.finishTargetHit(this.unitType);
    String message = (int) this.unitType + "hitOver";
    this.updateSlotPosition();
    this.host.finishUnitAction(this.unitType);
    if (!this.dead) {
      this.setAnimation(2);
    }

    this.clearDeadTargets();
    this.targetIndex = -1;
    this.stopAttack();
  }

  public void clearDeadTargets() {
    for (int i = 0; i < 20; ++i) {
      if (this.targetSlots[i] != -1 && this.host.units[this.targetSlots[i]].hp <= 0) {
        this.host.units[this.targetSlots[i]].resetState();
      }
    }

  }

  public void resetState() {
    // Acts only when dead or out of hit points. It switches to death pose 12 and drops every
    // status flag.
    if (this.dead || this.hp <= 0) {
      this.stopAttack();
      this.updateSlotPosition();
      this.setAnimation(12);
      this.hitFlags = new byte[128];
    }

  }

  public void revive() {
    this.dead = false;
    this.setAnimation(2);
    this.hitFlags = new byte[128];
  }

  public void updateHitPhase() {
    if (((GameView.frameCount % 2 == 0 ? 1 : 0) | 1) != 0) {
      // Steps one frame per call. At the last frame it hits the targets once, then waits
      // attackCooldown further calls before finishHit. Example: a cooldown of 3 finishes on the
      // fourth call after the last frame is reached.
      if (this.frame >= this.getFrameCount() - 1) {
        if (!this.castDone) {
          this.hitTargets(this.targetSlot);
          this.castDone = true;
        }

        if (this.attackCooldown <= 0) {
          this.finishHit();
        } else {
          --this.attackCooldown;
        }
      } else {
        this.nextFrame();
      }
    }
  }

  public void stopAttack() {
    this.attacking = false;
    this.actionState = 0;
  }

  public boolean isAttackReady() {
    // An empty slot (width 0) or a dead unit is never ready.
    return this.width == 0 ? false : (this.dead ? false : this.attacking);
  }

  public boolean isCastReady() {
    // Active flag 80 also blocks casting, and actionState must be nonzero.
    return this.width == 0 ? false : (this.dead ? false : (this.hitFlags[80] != 0 ? false : this.actionState != 0));
  }

  public void markActive() {
    if (this.width != 0) {
      this.actionState = 1;
    }
  }

  public void requestAttack() {
    if (this.width != 0 && !this.dead) {
      this.attacking = true;
    }
  }
}
