/*
 * Keeps recent chat messages in a 128-slot ring of parallel arrays and draws them in several
 * views: a tabbed channel list, a conversation view with a text box, an emote picker, a
 * per-message action menu and a full-text dialog. Incoming messages enter through readPacket, and
 * outgoing ones are echoed by buildMessagePacket. Both paths go through addMessage, which writes
 * at messageTail and rebuilds visibleText, the filtered list of ring slots that the views page
 * through. paint dispatches on sceneId, and most views read GameView.pressedKey while drawing, so
 * input is handled in the same pass as painting. resolveScene resets cursors on entry, and
 * chatListIds holds a short history of channels and players the conversation view can switch
 * between.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 聊天频道界面：消息环形缓冲、频道筛选、输入框与表情选择。
 */
public final class ChatScreen extends Scene {

   /**
    * One character per channel tab, picked by tab index with substring; drawChatList labels
    * channel entries from the same string.
    */
   private static String channelNames = "全世地私队会牌";
   /**
    * These five arrays are sized 128 by initBuffers and share one slot index; a slot is unused
    * while its text is null, which is where filterMessages stops scanning.
    */
   private String[] messageTexts;
   private byte[] messageTypes;
   private int[] messageSenderIds;
   private int[] messageRefIds;
   private byte[] messageExtras;
   /**
    * Frame counter for drawRecentMessages, whose head advances whenever the counter is a multiple
    * of 39.
    */
   private short scrollTimer;
   /**
    * Indexed by message type through typeColor; entries 1 to 5 are also cycled for type-8
    * messages.
    */
   private int[] colorPalette = new int[]{
      16777215, 16744640, 8454143, 16744448, 8453888, 16776960, 16245690, 16744576, 16711816, 16245690, 16746496
   };
   /**
    * Grows by one for each type-8 row the ticker draws; shifted right by 2, so the colour changes
    * every fourth increment.
    */
   private int emoteFrame = 0;
   /**
    * Oldest ring slot the ticker still shows; it trails messageTail, and the ticker is empty when
    * both are equal.
    */
   private short scrollHead = 0;
   /**
    * Position in visibleText of the top displayed row; the selected entry is cursorLine +
    * scrollOffset throughout.
    */
   private int scrollOffset = 0;
   private int cursorLine = 0;
   private int selectedTab = 0;
   /**
    * Scroll clock for the ticker's top row; addMessage resets it so a new message starts its
    * horizontal scroll from the left.
    */
   private int animTicks = 0;
   /**
    * Scroll clock for the highlighted row in drawMessageLines; cursor moves reset it so the newly
    * selected row restarts its scroll.
    */
   private int blinkTicks = 0;
   /**
    * Next slot addMessage writes to, kept in 0..127 by masking.
    */
   private short messageTail = 0;
   /**
    * Text of a type-4 send, held between the first request and the reply key codes handled in the
    * conversation view.
    */
   private String lastSentText = "";
   /**
    * Index into chatListIds of the conversation shown in the input view.
    */
   private int listSelection = 0;
   /**
    * Emote cell 0..59, row-major over the 6-column grid.
    */
   private int emojiSelection = 0;
   /**
    * Labels separated by '|', chosen by the 4-bit indices packed into drawPopupMenu's bitmap;
    * index 7 is the last label.
    */
   private String menuItems = "查看信息|查看资料|回复|加为好友|邀请入队|申请入队|邀请入会|收为弟子";
   /**
    * Copied from the selected message by the menu's first action and shown by drawChatListDialog.
    */
   private String pendingText = "";
   /**
    * Typed text with emotes stored as single characters; appendInput and the emote grid add to it,
    * and sends or new conversations empty it.
    */
   StringBuffer inputBuffer = new StringBuffer();
   // 每个字符保存一条消息在环形缓冲中的下标
   private StringBuffer visibleText = new StringBuffer();
   /**
    * Recent chat targets, most recent first. Values above 4096 are player ids, 256 ORed with a tab
    * index is a channel, and 0 marks an empty slot; chatListParams holds the message's extra byte
    * for players and -1 for channels.
    */
   private int[] chatListIds = new int[8];
   /**
    * Scratch copies used only while pushChatHistory reorders the list.
    */
   private int[] prevChatIds = new int[8];
   private int[] chatListParams = new int[8];
   private int[] prevChatParams = new int[8];
   // Cleared when the channel screen is closed with the back key.
   boolean chatActive;

   /**
    * Allocates the message ring so messages can be stored and drawn from the start.
    */
   public ChatScreen(GameMain mgr) {
      super((byte)2, 40960, mgr);
      this.initBuffers();
   }

   /**
    * Draws the tab strip and up to 10 message rows. Only when handleKeys is true, which paint
    * passes for scene 59 alone, does it apply the pressed key. Tab buttons use ids 34320 + tab,
    * and the arrow buttons reuse key codes 9 and 15, so taps and keys go through one switch.
    */
   private void drawChannelScreen(Renderer g, boolean handleKeys) {
      GameView.clearScreen(0);
      this.manager.drawDefaultFrame(g, 0, 0, 320, 480);
      GameMain.drawOutlinedText(g, "聊天频道", 40, 5, 16768396, 3545093, 20);
      int top = 5 + 30;
      // The seventh tab exists only while isInventoryReady holds.
      int tabCount = this.manager.isInventoryReady() ? 7 : 6;
      int tab = 0;
      // Centres the strip: the shift binds after the subtraction, so seven tabs give (320 - 222)
      // >> 1 = 49 and six give (320 - 192) >> 1 = 64.
      short tabX = (short)(320 - (30 * tabCount + 12) >> 1);

      while (tab < tabCount) {
         if (this.selectedTab == tab) {
            g.setColor(13468);
         } else {
            g.setColor(6488836);
         }

         g.fillRect(tabX, top, 30, 30);
         g.setColor(0);
         g.strokeRect(tabX, top, 30, 30);
         this.addButton(34320 + tab, tabX, top, 30, 30);
         String label = channelNames.substring(tab, tab + 1);
         byte tabSize = 30;
         byte textOffset = 2;
         GameMain.drawOutlinedText(g, label, tabX + (tabSize >> 1), top + textOffset, 16765440, 0, 17);
         tabX += 30 + 2;
         tab++;
      }

      top += 48;
      // The returned row count limits the down-key logic below.
      int lineCount = this.drawMessageLines(g, top, 10);
      int bounce = GameView.frameCount % 8 < 3 ? 2 : 0;
      this.manager.drawArrowButton(g, 10, top - 10 - bounce, 10, 2);
      this.addButton(9, 0, top - 10, 32, 32);
      int downY = 400 + (GameView.frameCount % 8 < 3 ? 2 : 0);
      this.manager.drawArrowButton(g, 10, downY, 10, 8);
      this.addButton(15, 0, downY - 10, 32, 32);
      if (this.visibleText.length() != 0) {
         GameMain.drawLeftSoftKey("菜单", 16751929, 0);
      }

      GameMain.drawRightSoftKey("返回", 16751929, 0);
      // The centre hint blinks, visible 14 of every 16 frames; tab 3 with no messages shows no
      // hint.
      if (GameView.frameCount % 16 < 14) {
         if (this.selectedTab != 0 && this.selectedTab != 3) {
            GameMain.drawCenterSoftKey("点击发言", 16751929, 0);
         } else if (this.visibleText.length() > 0) {
            GameMain.drawCenterSoftKey("点击回复", 16751929, 0);
         } else if (this.selectedTab == 0) {
            GameMain.drawCenterSoftKey("点击发言", 16751929, 0);
         }
      }

      if (handleKeys) {
         // Tapping the tab that is already selected becomes key 23, the confirm key, so a second
         // tap opens that channel.
         if (GameView.pressedKey < 34320 + tabCount && GameView.pressedKey >= 34320) {
            int pressedTab = GameView.pressedKey - 34320;
            if (pressedTab == this.selectedTab) {
               GameView.pressedKey = 23;
            } else {
               this.selectedTab = pressedTab;
               // Switching tabs rebuilds the filtered list, which also resets scroll and cursor.
               this.filterMessages(this.selectedTab, -1);
               this.blinkTicks = 0;
            }
         }

         int previous;
         switch (GameView.pressedKey) {
            case 4:
               // Cleared before hiding, so the flag records that the screen was left with back.
               this.chatActive = false;
               this.requestHide();
               break;
            case 5:
               if (this.visibleText.length() > 0) {
                  // The action menu reads the selected message, so it only opens while the list
                  // has entries.
                  this.setPendingScene(52);
               }
               break;
            case 9:
            case 19:
               previous = this.cursorLine + this.scrollOffset;
               // On the top row the cursor stays put and the window scrolls up instead.
               if (this.cursorLine == 0) {
                  if (this.visibleText.length() != 0) {
                     this.scrollOffset = GameView.prevIndex(this.scrollOffset, this.visibleText.length(), false);
                  }
               } else {
                  this.cursorLine = GameView.prevIndex(this.cursorLine, 10, false);
               }

               // Only a real move restarts the scroll clock; pressing up at the very top leaves it
               // running.
               if (previous != this.cursorLine + this.scrollOffset) {
                  this.blinkTicks = 0;
               }
               break;
            case 11:
            case 21:
               this.selectedTab = GameView.prevIndex(this.selectedTab, tabCount, true);
               this.filterMessages(this.selectedTab, -1);
               this.blinkTicks = 0;
               break;
            case 12:
            case 23:
               boolean allowed = true;
               // Tab 4 is refused while worldPanel.activeIndex is 0 or less, and message 324 is
               // shown instead.
               if (this.selectedTab == 4 && this.manager.worldPanel.activeIndex <= 0) {
                  allowed = false;
                  this.manager.messagePanel.show(324, null, 1, 0);
               }

               if (allowed) {
                  // The text box is emptied before a conversation opens.
                  this.inputBuffer.delete(0, this.inputBuffer.length());
                  this.onItemSelected(this.selectedTab, this.cursorLine + this.scrollOffset);
               }
               break;
            case 13:
            case 22:
               this.selectedTab = GameView.nextIndex(this.selectedTab, tabCount, true);
               this.filterMessages(this.selectedTab, -1);
               this.blinkTicks = 0;
               break;
            case 15:
            case 20:
               previous = this.cursorLine + this.scrollOffset;
               // The cursor moves down within the rows actually drawn; on the last drawn row the
               // window scrolls only while entries remain below. Example: 15 entries, offset 5 and
               // 10 rows give 15 - 5 - 10 = 0, so nothing moves.
               if (this.cursorLine < lineCount - 1) {
                  this.cursorLine = GameView.nextIndex(this.cursorLine, 10, false);
               } else if (this.visibleText.length() - this.scrollOffset - lineCount > 0) {
                  this.scrollOffset = GameView.nextIndex(this.scrollOffset, this.visibleText.length() - lineCount + 1, false);
               }

               if (previous != this.cursorLine + this.scrollOffset) {
                  this.blinkTicks = 0;
               }
               break;
            default:
               break;
         }

         GameMain.drawRightSoftKey("返回", 16751929, 0);
      }
   }

   /**
    * Rebuilds visibleText as ring slot numbers, one per char, newest first. A positive playerId
    * keeps messages that player sent, plus type-1 messages whose ref id is that player. A channel
    * of 0 or more keeps messages by type, and 0 keeps all. Callers set the unused filter to -1,
    * and scroll and cursor reset at the end.
    */
   private void filterMessages(int channel, int playerId) {
      this.visibleText.delete(0, this.visibleText.length());

      int i;
      for (i = 0; i < 128; i++) {
         // 从最新的消息往回遍历
         int index = this.messageTail - 1 - i + 128 & 127;
         // Stops at the first unwritten slot, or at i = 127 where the index wraps back to
         // messageTail, so at most 127 messages are listed.
         if (this.messageTexts[index] == null || index == this.messageTail) {
            break;
         }

         if (playerId > 0) {
            if (this.messageSenderIds[index] == playerId) {
               this.visibleText.append((char)index);
            } else {
               if (this.messageRefIds[index] != playerId || this.messageTypes[index] != 1) {
                  continue;
               }

               this.visibleText.append((char)index);
            }
         }

         if (channel >= 0) {
            switch (channel) {
               // Channel to type mapping: 0 keeps everything, 1 keeps types 4 and 8, 2 type 2, 3
               // type 1, 4 type 5, 5 type 3, 6 type 6.
               case 0:
                  this.visibleText.append((char)index);
                  break;
               case 1:
                  if (this.messageTypes[index] == 4) {
                     this.visibleText.append((char)index);
                  }

                  if (this.messageTypes[index] == 8) {
                     this.visibleText.append((char)index);
                  }
                  break;
               case 2:
                  if (this.messageTypes[index] == 2) {
                     this.visibleText.append((char)index);
                  }
                  break;
               case 3:
                  if (this.messageTypes[index] == 1) {
                     this.visibleText.append((char)index);
                  }
                  break;
               case 4:
                  if (this.messageTypes[index] == 5) {
                     this.visibleText.append((char)index);
                  }
                  break;
               case 5:
                  if (this.messageTypes[index] == 3) {
                     this.visibleText.append((char)index);
                  }
                  break;
               case 6:
                  if (this.messageTypes[index] == 6) {
                     this.visibleText.append((char)index);
                  }
            }
         }
      }

      for (i = 0; i < this.visibleText.length(); i++) {
         this.visibleText.charAt(i);
      }

      this.scrollOffset = 0;
      this.cursorLine = 0;
   }

   /**
    * Moves id to the front of the chat list and keeps the others in their previous order. The list
    * is copied to prev, where an existing copy of id is blanked, or the last slot is blanked if
    * there was none. The nonzero prev entries are then packed after the new front. Example: [A, B,
    * C] with B pushed becomes [B, A, C], and a new id on a full list drops the eighth entry.
    */
   private void pushChatHistory(int id, int param) {
      String label = "add chat list" + id;
      byte i = 0;

      while (true) {
         if (i >= 8) {
            boolean found = false;

            for (i = 0; i < 8; i++) {
               if (this.prevChatIds[i] == id) {
                  this.prevChatIds[i] = 0;
                  this.prevChatParams[i] = -1;
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.prevChatIds[7] = 0;
               this.prevChatParams[7] = -1;
            }

            this.chatListIds[0] = id;
            this.chatListParams[0] = param;
            i = 1;

            for (int j = 0; j < 8; j++) {
               if (this.prevChatIds[j] != 0) {
                  this.chatListIds[i] = this.prevChatIds[j];
                  this.chatListParams[i] = this.prevChatParams[j];
                  i++;
               }
            }

            return;
         }

         this.prevChatIds[i] = this.chatListIds[i];
         this.prevChatParams[i] = this.chatListParams[i];
         i++;
      }
   }

   /**
    * Codes above 4096 filter by player, and smaller ones use their low 8 bits as the channel, so
    * 256 | 2 selects channel 2.
    */
   private void filterByCode(int code) {
      if (code > 4096) {
         this.filterMessages(-1, code);
      } else {
         this.filterMessages(code & 0xFF, -1);
      }
   }

   /**
    * Draws a 6 by 10 emote grid from sprite sheet entry 15 and handles its keys on every paint.
    * Each cell is a 28-pixel button with id 33808 + index, which is why ids below 33868 are
    * accepted. Tapping the already selected cell becomes key 5 and inserts that emote.
    */
   private void drawEmojiGrid(Renderer g) {
      short panelHeight = 280;
      // The 280-pixel panel starts at y 200, which is why cells start at y 204.
      int panelY = 480 - panelHeight;
      this.manager.drawDefaultFrame(g, 0, panelY, 168, panelHeight);

      int index;
      for (int row = 0; row < 10; row++) {
         for (int col = 0; col < 6; col++) {
            int cellX = 4 + col * 28;
            int panelTop = 4 + panelY;
            int cellY = row * 28 + 204;
            GameView.drawRegion(this.manager.fontLarge.getEntry(15), cellX, cellY, col * 20, row * 20, 20, 20);
            this.addButton(33808 + col + row * 6, cellX, cellY, 28, 28);
            if (row * 6 + col == this.emojiSelection) {
               if (GameView.frameCount % 4 < 2) {
                  g.setColor(16711680);
               } else {
                  g.setColor(16711935);
               }

               byte inset = -1;
               byte size = 22;
               g.strokeRect(cellX + inset, cellY + inset, size, size);
               g.strokeRect(cellX + inset - 1, cellY + inset - 1, size + 2, size + 2);
            }
         }
      }

      if (GameView.pressedKey < 33868 && GameView.pressedKey >= 33808) {
         index = GameView.pressedKey - 33808;
         if (index == this.emojiSelection) {
            GameView.pressedKey = 5;
         } else {
            this.emojiSelection = index;
         }
      }

      switch (GameView.pressedKey) {
         case 4:
            this.setPendingScene(50);
            break;
         case 5:
         case 12:
         case 23:
            // 表情以 U+2460 起的字符存入输入框
            this.inputBuffer.append((char)(this.emojiSelection + 9312));
            this.setPendingScene(50);
            break;
         case 9:
         case 19:
            // Moves stop at the grid edges, and a move that would leave 0..59 is undone. Left and
            // right follow the row-major index, so left from index 12 lands on 11, the end of the
            // row above.
            this.emojiSelection += -6;
            if (this.emojiSelection < 0) {
               this.emojiSelection += 6;
            }
            break;
         case 11:
         case 21:
            this.emojiSelection += -1;
            if (this.emojiSelection < 0) {
               this.emojiSelection += 1;
            }
            break;
         case 13:
         case 22:
            this.emojiSelection += 1;
            if (this.emojiSelection >= 60) {
               this.emojiSelection += -1;
            }
            break;
         case 15:
         case 20:
            this.emojiSelection += 6;
            if (this.emojiSelection >= 60) {
               this.emojiSelection += -6;
            }
      }
   }

   /**
    * Draws the conversation view: the chat-list strip at the top, up to 6 message rows below it
    * and a bottom panel with the typed text. The text box is registered as button 12, the confirm
    * key, so tapping it sends the text or opens input. Returns the number of message rows drawn,
    * for the scroll logic in paint.
    */
   private int drawInputPanel(Renderer g) {
      this.manager.drawDefaultFrame(g, 0, 0, 320, 480);
      this.drawChatList(g, 4);
      byte headerHeight = 48;
      byte listTop = 4;
      int lines = this.drawMessageLines(g, listTop + headerHeight, 6);
      short panelHeight = 196;
      int panelY = 480 - panelHeight;
      this.manager.drawDefaultFrame(g, 0, panelY, 320, panelHeight);
      int titleY = panelY + 4;
      GameMain.drawOutlinedText(g, "输入聊天内容", 160, titleY, 16767668, 2958362, 17);
      g.setColor(16751929);
      int boxY = titleY + 28;
      g.strokeRoundRect(4, boxY, 312, 104, 2, 2);
      this.addButton(12, 4, boxY, 312, 104);
      g.clipRect(4, boxY, 312, 104);
      boxY += 2;
      // Characters past the 40th stay in the buffer but are not drawn.
      int length = this.inputBuffer.toString().length();

      // 每行 10 个字符，最多 4 行
      for (int row = 0; row < 4; row++) {
         int start = row * 10;
         int end = row * 10 + 10;
         // When start equals length the substring is empty, and drawRichText then draws nothing.
         if (start > length) {
            break;
         }

         if (length < end) {
            end = length;
         }

         // 318 equals boxY after the 2-pixel inset, with rows 26 pixels apart inside the box.
         this.drawRichText(g, this.inputBuffer.toString().substring(start, end), 6, row * 26 + 318, 16751929, 0);
      }

      // Restores the full-screen clip after the box clip above.
      g.clipRect(0, 0, 320, 480);
      return lines;
   }

   /**
    * Draws entries from scrollOffset until maxLines rows are drawn or the list ends, 30 pixels
    * apart, each with a 24-pixel button of id 20496 + row. Only the highlighted row gets a nonzero
    * tick, so only that row scrolls horizontally.
    */
   public int drawMessageLines(Renderer g, int y, int maxLines) {
      byte count = 0;
      int row = 0;

      for (int pos = this.scrollOffset; pos < this.visibleText.length() && row < maxLines; pos++) {
         char index = this.visibleText.charAt(pos);
         this.addButton(20496 + row, 0, y, 320, 24);
         if (this.cursorLine + this.scrollOffset == pos) {
            this.blinkTicks++;
            this.drawHeaderBar(g, y);
         }

         int tick = this.cursorLine + this.scrollOffset == pos ? this.blinkTicks : 0;
         int color = this.typeColor(this.messageTypes[index]);
         // Sender id 0 overrides the type colour with red.
         if (this.messageSenderIds[index] == 0) {
            color = 16711680;
         }

         if (this.messageTypes[index] == 8) {
            // Type-8 messages cycle palette entries 1 to 5 every 4 animTicks; animTicks 12 gives
            // 12 >> 2 = 3, then 3 % 5 + 1 = entry 4.
            color = this.colorPalette[(this.animTicks >> 2) % 5 + 1];
         }

         this.drawRichText(g, this.messageTexts[index], 10, y, color, tick);
         row++;
         count++;
         y += 30;
      }

      return count;
   }

   /**
    * Types outside the palette, including negative bytes, fall back to entry 0.
    */
   private int typeColor(byte type) {
      return type >= 0 && type < this.colorPalette.length ? this.colorPalette[type] : this.colorPalette[0];
   }

   /**
    * Builds the outgoing chat packet with opcode 16833, carrying type, target id, text and a
    * confirmed flag, and leaves sending to the caller. It also echoes the message into the ring as
    * "name: text", with the pet's timer field as sender. The echo is skipped for empty text and
    * for an unconfirmed type 4.
    */
   public PacketBuffer buildMessagePacket(byte type, int targetId, String text, boolean confirmed) {
      if ((4 != type || confirmed) && text.length() != 0) {
         this.addMessage(type, this.manager.mainPanel.playerPet.timer, targetId, this.manager.mainPanel.playerPet.stats[0], this.manager.mainPanel.playerPet.name + ": " + text);
      }

      PacketBuffer packet = new PacketBuffer(16833);
      packet.writeByte(type);
      packet.writeInt(targetId);
      packet.writeString(text);
      packet.writeByte(confirmed ? 1 : 0);
      return packet;
   }

   /**
    * Stores one message at messageTail unless a guildPanel flag mutes its type: flag 7 for type 2,
    * flag 6 for types 4 and 8, and flag 8 for type 3. Once the ring has wrapped, the oldest slot
    * is overwritten. Afterwards the filtered list is rebuilt for whichever view is open.
    */
   public void addMessage(byte type, int senderId, int refId, int extra, String text) {
      if ((type != 2 || this.manager.guildPanel.isFlagClear(7))
         && ((type != 4 && type != 8) || this.manager.guildPanel.isFlagClear(6))
         && (type != 3 || this.manager.guildPanel.isFlagClear(8))) {
         // If the ticker had shown everything, its timer restarts at 1. The new message then stays
         // on top for 38 draws before the head moves past it, instead of possibly being skipped on
         // the first draw.
         if (this.scrollHead == this.messageTail) {
            this.scrollTimer = 1;
         }

         this.messageTexts[this.messageTail] = text;
         this.messageTypes[this.messageTail] = type;
         this.messageSenderIds[this.messageTail] = senderId;
         this.messageRefIds[this.messageTail] = refId;
         this.messageExtras[this.messageTail] = (byte)extra;
         this.messageTail++;
         // Wraps 127 back to 0.
         this.messageTail &= 127;
         this.animTicks = 0;
         // In the conversation view the list follows the selected chat entry; elsewhere it follows
         // the selected tab, and only while this screen is visible.
         if (this.sceneId == 50) {
            int channel = this.chatListIds[this.listSelection] & 0xFF;
            if (this.chatListIds[this.listSelection] > 4096) {
               this.filterMessages(-1, this.chatListIds[this.listSelection]);
            } else {
               this.filterMessages(channel, -1);
            }
         } else if (this.isVisible()) {
            this.filterMessages(this.selectedTab, -1);
         }
      }
   }

   /**
    * Opens a conversation for a tab and a position in visibleText. Tabs other than 0 and 3 open
    * their channel. On tabs 0 and 3 the selected message starts a private chat with its sender;
    * the player's own messages and sender-0 messages are refused with message boxes 353 and 354.
    */
   public void onItemSelected(int tab, int line) {
      if (tab != 0 && tab != 3) {
         this.filterMessages(tab, -1);
         this.pushChatHistory(256 | tab, -1);
         this.setPendingScene(50);
      } else if (this.visibleText.length() > 0) {
         // line must be a valid position in visibleText; callers pass cursorLine + scrollOffset.
         char index = this.visibleText.charAt(line);
         int senderId = this.messageSenderIds[index];
         byte extra = this.messageExtras[index];
         if (senderId == this.manager.mainPanel.playerPet.timer) {
            this.manager.messagePanel.show(353, null, 1, 0);
         } else if (senderId == 0) {
            this.manager.messagePanel.show(354, null, 1, 0);
         } else {
            this.filterMessages(-1, senderId);
            // The message's extra byte becomes the chat list param, which drawChatList passes to
            // drawPartyIcon.
            this.pushChatHistory(senderId, extra);
            this.setPendingScene(50);
         }
      } else if (tab == 0) {
         // An empty tab 0 switches the screen to tab 1 but pushes code 256 | 0 into the chat list.
         this.selectedTab = 1;
         this.filterMessages(this.selectedTab, -1);
         this.pushChatHistory(256 | tab, -1);
         this.setPendingScene(50);
      }
   }

   /**
    * Dispatches on sceneId. 59 is the interactive channel screen, 50 the conversation view, 35 the
    * emote grid over it, 52 the action menu, 55 the full-text dialog and 71 friendPanel's member
    * info. The other views draw the channel screen underneath without its key handling.
    */
   @Override
   public void paint(Renderer g) {
      int arrowY;
      int lineCount;
      int bounce;
      int previous;
      int channel;
      switch (this.sceneId) {
         case 35:
            this.drawChannelScreen(g, false);
            this.drawInputPanel(g);
            this.drawEmojiGrid(g);
            break;
         case 50:
            this.drawChannelScreen(g, false);
            lineCount = this.drawInputPanel(g);
            // Arrows appear only with at least two rows, and reuse buttons 9 and 15 like the
            // channel screen.
            if (lineCount >= 2) {
               arrowY = 34;
               bounce = GameView.frameCount % 8 < 3 ? 2 : 0;
               this.manager.drawArrowButton(g, 10, arrowY - bounce, 10, 2);
               this.addButton(9, 0, 34, 32, 32);
               arrowY = 480 - 196 - 32;
               bounce = GameView.frameCount % 8 < 3 ? 2 : 0;
               this.manager.drawArrowButton(g, 10, 252 + bounce, 10, 8);
               this.addButton(15, 0, 252 + bounce - 10, 32, 32);
            }

            GameMain.drawLeftSoftKey("表情", 16751929, 0);
            GameMain.drawRightSoftKey("返回", 16751929, 0);
            if (GameView.frameCount % 16 < 14) {
               if (this.inputBuffer.length() == 0) {
                  GameMain.drawCenterSoftKey("点击发言", 16751929, 0);
               } else {
                  GameMain.drawCenterSoftKey("点击发送", 16751929, 0);
               }
            }

            switch (GameView.pressedKey) {
               case 4:
                  // Back returns to the channel screen, and the left soft key (key 5) opens the
                  // emote grid.
                  this.setPendingScene(59);
                  break;
               case 5:
                  this.setPendingScene(35);
                  break;
               case 9:
               case 19:
                  previous = this.cursorLine + this.scrollOffset;
                  if (this.cursorLine == 0) {
                     if (this.visibleText.length() != 0) {
                        this.scrollOffset = GameView.prevIndex(this.scrollOffset, this.visibleText.length(), false);
                     }
                  } else {
                     this.cursorLine = GameView.prevIndex(this.cursorLine, 10, false);
                  }

                  if (previous != this.cursorLine + this.scrollOffset) {
                     this.blinkTicks = 0;
                  }
                  break;
               case 11:
               case 21:
                  previous = this.listSelection;
                  // Moves through the chat list without wrapping; landing on an empty slot, or not
                  // moving, restores the old selection, so the selection never rests on a 0 entry.
                  this.listSelection = GameView.prevIndex(this.listSelection, 8, false);
                  if (this.chatListIds[this.listSelection] != 0 && this.listSelection != previous) {
                     this.filterByCode(this.chatListIds[this.listSelection]);
                  } else {
                     this.listSelection = previous;
                  }
                  break;
               case 12:
               case 23:
                  // With an empty buffer, confirm opens text input: always for a player entry, and
                  // for a channel only when the channel screen's tab is not 0 or 3. Either way the
                  // entry is pushed to the front and reselected as index 0.
                  if (this.inputBuffer.length() == 0) {
                     if (this.chatListIds[this.listSelection] < 4096) {
                        if (this.selectedTab != 0 && this.selectedTab != 3) {
                           this.manager.openChatInput(3);
                        }
                     } else {
                        this.manager.openChatInput(3);
                     }

                     this.pushChatHistory(this.chatListIds[this.listSelection], this.chatListParams[this.listSelection]);
                     this.listSelection = 0;
                  } else {
                     channel = this.chatListIds[this.listSelection] & 0xFF;
                     if (this.chatListIds[this.listSelection] > 4096) {
                        // Private text goes out as type 1 addressed to the player id, and
                        // buildMessagePacket echoes it at once.
                        this.manager.queuePacket(this.buildMessagePacket((byte)1, this.chatListIds[this.listSelection], this.inputBuffer.toString(), false), true);
                        this.inputBuffer.delete(0, this.inputBuffer.length());
                        this.filterMessages(-1, this.chatListIds[this.listSelection]);
                     } else {
                        switch (channel) {
                           case 0:
                           case 1:
                           case 3:
                              // Channels 0, 1 and 3 send type 4 with confirmed false, which
                              // buildMessagePacket does not echo; the text is kept in lastSentText
                              // for the reply codes below.
                              this.lastSentText = this.inputBuffer.toString();
                              this.manager.sendPacketWithArg(this.buildMessagePacket((byte)4, this.manager.mainPanel.playerPet.timer, this.lastSentText, false), 374, -1);
                              break;
                           case 2:
                              this.manager.queuePacket(this.buildMessagePacket((byte)2, this.manager.mainPanel.playerPet.timer, this.inputBuffer.toString(), false), true);
                              break;
                           case 4:
                              this.manager.queuePacket(this.buildMessagePacket((byte)5, this.manager.mainPanel.playerPet.timer, this.inputBuffer.toString(), false), true);
                              break;
                           case 5:
                              this.manager.queuePacket(this.buildMessagePacket((byte)3, this.manager.mainPanel.playerPet.timer, this.inputBuffer.toString(), false), true);
                              break;
                           case 6:
                              this.manager.queuePacket(this.buildMessagePacket((byte)6, this.manager.mainPanel.playerPet.timer, this.inputBuffer.toString(), false), true);
                        }

                        // The buffer is cleared and the list rebuilt after every channel send,
                        // including type 4, whose echo comes later.
                        this.inputBuffer.delete(0, this.inputBuffer.length());
                        this.filterMessages(channel, -1);
                     }
                  }
                  break;
               case 13:
               case 22:
                  previous = this.listSelection;
                  this.listSelection = GameView.nextIndex(this.listSelection, 8, false);
                  if (this.chatListIds[this.listSelection] != 0 && this.listSelection != previous) {
                     this.filterByCode(this.chatListIds[this.listSelection]);
                  } else {
                     this.listSelection = previous;
                  }
                  break;
               case 15:
               case 20:
                  previous = this.cursorLine + this.scrollOffset;
                  if (this.cursorLine < lineCount - 1) {
                     this.cursorLine = GameView.nextIndex(this.cursorLine, 6, false);
                  } else if (this.visibleText.length() - this.scrollOffset - lineCount > 0) {
                     this.scrollOffset = GameView.nextIndex(this.scrollOffset, this.visibleText.length() - lineCount + 1, false);
                  }

                  if (previous != this.cursorLine + this.scrollOffset) {
                     this.blinkTicks = 0;
                  }
                  break;
               case 196980:
                  // Resends the kept text as a confirmed type 8, which buildMessagePacket echoes,
                  // then forgets it.
                  this.manager.queuePacket(this.buildMessagePacket((byte)8, this.manager.mainPanel.playerPet.timer, this.lastSentText, true), true);
                  this.lastSentText = "";
                  break;
               case 328054:
                  // pendingCommand 0 echoes the kept text as type 4 with the player as both sender
                  // and ref, and 17 shows message box 372.
                  switch (this.manager.pendingCommand) {
                     case 0:
                        if (this.lastSentText.length() != 0) {
                           this.addMessage((byte)4, this.manager.mainPanel.playerPet.timer, this.manager.mainPanel.playerPet.timer, this.manager.mainPanel.playerPet.stats[0], this.manager.mainPanel.playerPet.name + ": " + this.lastSentText);
                        }
                        break;
                     case 17:
                        this.manager.messagePanel.show(372, null, 1, 1);
                  }
                  break;
               default:
                  break;
            }

            GameMain.drawRightSoftKey("返回", 16751929, 0);
            break;
         case 52:
            this.drawChannelScreen(g, false);
            this.drawPopupMenu(g);
            break;
         case 55:
            this.drawChannelScreen(g, false);
            this.drawChatListDialog(g);
            break;
         case 59:
            this.drawChannelScreen(g, true);
            break;
         case 71:
            this.drawChannelScreen(g, false);
            this.manager.friendPanel.paintMemberInfo(g, this);
      }
   }

   /**
    * Draws the row highlight sprite clipped to a 30-pixel band at y, then restores the full-screen
    * clip.
    */
   public void drawHeaderBar(Renderer g, int y) {
      g.clipRect(0, y, 320, 30);
      g.drawSprite(this.manager.fontLarge.getEntry(114), 0, y - 3, 20);
      g.clipRect(0, 0, 320, 480);
   }

   /**
    * Draws one line in the given colour with inline emotes, clipped to a band 26 high that leaves
    * x pixels free on each side. Text wider than the band scrolls left with tick: it holds 30
    * ticks, moves one pixel per tick, holds 30 ticks at the end, then repeats. Example: x 10 and
    * measured 330 give width 350 and overflow 50 against 300, so the cycle is 110 ticks.
    */
   public void drawRichText(Renderer g, String text, int x, int y, int color, int tick) {
      if (text.length() != 0) {
         g.clipRect(x, y, 320 - x * 2, 26);
         int textWidth = GameView.font.measureText(text) + 20;
         int overflow = textWidth - (320 - x * 2);
         int scroll;
         // 文字超出可见宽度时随 tick 横向滚动
         if (overflow > 0) {
            // Continuing the example, phases 0 to 30 give scroll 0, phases 31 to 79 give phase -
            // 30, and phases from 80 give the full 50.
            int phase = tick % (overflow + 60);
            scroll = phase - 30;
            if (phase <= 30) {
               scroll = 0;
            }

            short pause = 30;
            if (phase >= overflow + pause) {
               scroll = textWidth - (320 - x * 2);
            }
         } else {
            scroll = 0;
         }

         // Characters from the first '(' through the first ')' use a fixed colour. With no ')', or
         // a ')' before the '(', the flag is cleared in the same step it is set, so nothing is
         // highlighted.
         boolean inBracket = false;
         int openBracket = text.indexOf('(');
         int closeBracket = text.indexOf(')');

         for (int i = 0; i < text.length(); i++) {
            if (i == openBracket) {
               inBracket = true;
            }

            if (i > closeBracket) {
               inBracket = false;
            }

            char c = text.charAt(i);
            int emoteIndex = c - 9312;
            // The 60 characters from U+2460 are drawn as 20-pixel cells from the sheet, at column
            // index % 6 and row index / 6, and advance x by exactly 20.
            if (emoteIndex >= 0 && emoteIndex < 60) {
               int sheetX = emoteIndex % 6;
               int sheetY = emoteIndex / 6;
               GameView.drawRegion(this.manager.fontLarge.getEntry(15), x - scroll, y + 24 - 20, sheetX * 20, sheetY * 20, 20, 20);
               x += 20;
            } else {
               if (inBracket) {
                  g.setColor(16225308);
               } else {
                  g.setColor(color);
               }

               g.drawChar(c, x - scroll, y, 20);
               x = x + GameView.font.measureChar(c);
            }
         }

         g.clipRect(0, 0, 320, 480);
      }
   }

   /**
    * Field order on the wire is type byte, sender int, extra byte, ref int, then the text read
    * through packet.readString rather than in.
    */
   public void readPacket(PacketRecord packet, DataInputStream in) throws IOException {
      byte type = in.readByte();
      int senderId = in.readInt();
      byte extra = in.readByte();
      int refId = in.readInt();
      this.addMessage(type, senderId, refId, extra, packet.readString());
   }

   /**
    * Adds text to the box and switches to the conversation view.
    */
   public void appendInput(String text) {
      this.inputBuffer.append(text);
      this.setPendingScene(50);
   }

   /**
    * Runs on entering scene id, and clears the previous view's buttons first. Entering 50 keeps
    * the chat selection only when coming back from the emote grid. Entering 59 resets tab, cursor
    * and filter unless coming back from the menu, member info or text dialog. Ids not listed here
    * return without setting transitioning.
    */
   @Override
   protected int resolveScene(int id) {
      this.clearButtons();
      switch (id) {
         case 35:
            this.emojiSelection = 0;
            break;
         case 50:
            if (this.sceneId != 35) {
               this.listSelection = 0;
            }
            break;
         case 52:
            this.manager.friendPanel.cursor = 0;
            break;
         case 55:
            break;
         case 59:
            if (this.sceneId != 52 && this.sceneId != 71 && this.sceneId != 55) {
               this.cursorLine = 0;
               this.selectedTab = 0;
               this.scrollOffset = 0;
               this.filterMessages(0, -1);
            }

            this.blinkTicks = 0;
            break;
         case 71:
            this.transitioning = true;
            return id;
         default:
            return id;
      }

      this.transitioning = true;
      return id;
   }

   /**
    * Builds and runs the action menu for the selected message. Tabs other than 2 get two fewer
    * items. Players of level 45 or more get label 7 appended as the next nibble; with 4 items that
    * is 7 << 16.
    */
   void drawPopupMenu(Renderer g) {
      boolean extended = this.manager.worldPanel.isFlagSet(1108377600);
      int itemCount = extended ? 7 : 6;
      // 每 4 位为一个菜单项在 menuItems 中的序号
      long itemsBitmap;
      if (this.selectedTab == 2) {
         itemsBitmap = extended ? 106181136L : 5517840L;
      } else {
         itemCount -= 2;
         itemsBitmap = extended ? 406032L : 12816L;
      }

      if (this.manager.mainPanel.playerPet.level >= 45) {
         itemsBitmap |= (long)(7 << itemCount * 4);
         ++itemCount;
      }

      // The y argument centres the menu: (480 - (itemCount * 48 + 40)) >> 1, which is 100 for 5
      // items.
      int choice = this.manager.friendPanel.drawPresetMenu(g, this.menuItems, 4, itemCount, itemsBitmap, 0, 480 - (itemCount * 48 + 4 + 36) >> 1, itemCount);
      // This scene is only entered while visibleText has entries, so the selected slot exists.
      char line = this.visibleText.charAt(this.cursorLine + this.scrollOffset);
      int targetId = this.messageSenderIds[line];
      switch (choice) {
         case -2:
            this.setPendingScene(59);
            break;
         case 0:
            char selected = this.visibleText.charAt(this.cursorLine + this.scrollOffset);
            // The full text goes to the dialog, which wraps it over several lines.
            this.pendingText = this.messageTexts[selected];
            this.setPendingScene(55);
            break;
         case 1:
            this.manager.sendPacketWithArg(CharacterMenuPanel.makeTargetRequest(targetId, 904), 21, -1);
            break;
         case 2:
            this.onItemSelected(this.selectedTab, this.cursorLine + this.scrollOffset);
            break;
         case 3:
            this.manager.messagePanel.show(350, null, 1, 1);
            break;
         case 4:
            // Without a team, a create-team request is queued ahead of the team invite.
            if (this.manager.worldPanel.activeIndex <= 0) {
               this.manager.queuePacket(this.manager.worldPanel.buildCreateTeamRequest(), true);
            }

            this.manager.messagePanel.dismiss();
            this.manager.sendPacketWithArg(this.manager.worldPanel.buildTeamRequest(1, targetId), 34, -1);
            break;
         case 5:
            this.manager.messagePanel.dismiss();
            this.manager.sendPacketWithArg(this.manager.worldPanel.buildTeamRequest(0, targetId), 34, -1);
            break;
         case 6:
            this.manager.sendPacketToPanelAt(GameSync.buildGuildInvite(targetId), 352, this, 0, 0);
            break;
         case 7:
            this.manager.messagePanel.show(392, "对方", 1, 1);
            break;
         case 8:
            PacketBuffer packet = new PacketBuffer(16749);
            packet.writeInt(targetId);
            packet.writeByte(1);
            this.manager.sendPacketWithArg(packet, 485, -1);
            break;
         default:
            break;
      }

      // Replies to earlier requests arrive as key codes. pendingCommand 0 continues the action,
      // and most of the codes dismiss the message box for any other value.
      switch (GameView.pressedKey) {
         case 196958:
            this.manager.sendPacketWithArg(CharacterMenuPanel.makeRequestWithArgs(targetId, false), 221, 222);
            break;
         case 197000:
            this.manager.sendPacketWithArg(GameSync.buildApprenticeInvite(targetId), 393, -1);
            break;
         case 327701:
            switch (this.manager.pendingCommand) {
               case 0:
                  // memberIndex is set to -1 before member info is opened in scene 71.
                  this.manager.friendPanel.memberIndex = -1;
                  this.setPendingScene(71);
                  break;
               default:
                  this.manager.messagePanel.dismiss();
            }
            break;
         case 327714:
            switch (this.manager.pendingCommand) {
               case 0:
                  break;
               default:
                  this.manager.messagePanel.dismiss();
            }
            break;
         case 327901:
            switch (this.manager.pendingCommand) {
               case 0:
                  this.manager.messagePanel.show(351, null, 1, 0);
            }
            break;
         case 328073:
            switch (this.manager.pendingCommand) {
               case 0:
                  this.setPendingScene(52);
                  break;
               default:
                  this.manager.messagePanel.dismiss();
            }
            break;
         case 328165:
            switch (this.manager.pendingCommand) {
               case 0:
                  // Success closes the chat screen and brings back the main panel.
                  this.requestHide();
                  this.manager.mainPanel.requestShow();
                  break;
               default:
                  this.manager.messagePanel.dismiss();
            }
      }
   }

   /**
    * Ticker of up to three rows starting at scrollHead and stopping at messageTail; a null slot
    * leaves its row blank but still takes the 30 pixels. Only the top row scrolls horizontally, at
    * twice the animTicks rate.
    */
   public void drawRecentMessages(Renderer g, int y) {
      if (this.scrollHead != this.messageTail) {
         // With a timer of 1 the head moves when the timer reaches 39, 38 draws later.
         if (this.scrollTimer % 39 == 0) {
            this.scrollHead++;
            this.scrollHead &= 127;
         }

         this.scrollTimer++;

         for (int row = 0; row < 3; row++) {
            int idx = this.scrollHead + row & 127;
            if (idx == this.messageTail) {
               return;
            }

            if (this.messageTexts[idx] != null) {
               this.drawHeaderBar(g, y);
               int tick = row == 0 ? this.animTicks : 0;
               int color = this.typeColor(this.messageTypes[idx]);
               if (this.messageSenderIds[idx] == 0) {
                  color = 16711680;
               }

               if (this.messageTypes[idx] == 8) {
                  color = this.colorPalette[(this.emoteFrame >> 2) % 5 + 1];
                  this.emoteFrame++;
               }

               this.drawRichText(g, this.messageTexts[idx], 10, y, color, tick * 2);
               if (row == 0) {
                  this.animTicks++;
               }
            }

            y += 30;
         }
      }
   }

   /**
    * Shows pendingText wrapped at 16 characters per line, one line up to five. Example: 40
    * characters give 3 lines, the last with 8 characters, and a height of (3 + 1) * 24 + 56 = 152,
    * placing the dialog top at 328. Keys 4 and 5 both return to the menu, scene 52.
    */
   public void drawChatListDialog(Renderer g) {
      byte lineHeight = 24;
      int length = this.pendingText.length();
      int charsPerLine = 320 / 20;
      int lineWidth = 320 / 20;
      int lineTotal = length / lineWidth;
      int remainder = length % lineWidth;
      if (remainder > 0) {
         lineTotal++;
      }

      int shownLines;
      if (lineTotal >= 5) {
         shownLines = 5;
      } else if (lineTotal == 0) {
         shownLines = 1;
      } else {
         shownLines = lineTotal;
      }

      int dialogHeight = (shownLines + 1) * lineHeight + 8 + 48;
      int dialogY = 480 - dialogHeight;
      int textY = dialogY + 4;
      this.manager.drawDefaultFrame(g, 0, textY - 4 - 12, 320, dialogHeight + 12);
      g.drawSprite(this.manager.fontLarge.getEntry(7), 4, dialogY + dialogHeight - 4, 36);
      GameMain.addBottomSoftKeyZones(440, true);
      GameMain.drawOutlinedText(g, "聊天信息", 160, dialogY, 16767668, 2958362, 17);
      g.setColor(8469776);
      textY = dialogY + lineHeight;
      if (length != 0) {
         GameMain.restoreColorIndex();
         int line = 0;

         for (int drawn = 0; drawn < shownLines; drawn++) {
            int count;
            // Only the final line of the text is shorter; lines after the fifth are never drawn.
            if (line == lineTotal - 1 && remainder != 0) {
               count = remainder;
            } else {
               count = charsPerLine;
            }

            this.drawRichText(g, this.pendingText.substring(line * charsPerLine, count + line * charsPerLine), 10, textY, 8469776, 0);
            textY += lineHeight;
            line++;
         }
      }

      if (GameView.pressedKey == 5 || GameView.pressedKey == 4) {
         this.setPendingScene(52);
      }
   }

   /**
    * Draws one 28-pixel cell per nonzero chat entry, in 30-pixel steps from x 32, with the
    * selected entry highlighted. Each cell is a button with id 34064 + slot. With two or more
    * entries, arrows become buttons 21 and 22, which the conversation view treats as the left and
    * right keys.
    */
   public void drawChatList(Renderer g, int y) {
      byte cellSize = 28;
      byte gap = 2;
      int cellX = 32;
      byte shown = 0;

      for (byte i = 0; i < 8; i++) {
         if (this.chatListIds[i] != 0) {
            if (this.listSelection == i) {
               g.setColor(16768256);
            } else {
               g.setColor(9149539);
            }

            g.fillRect(cellX, y, cellSize, cellSize);
            g.setColor(0);
            g.strokeRect(cellX, y, cellSize, cellSize);
            this.addButton(34064 + i, cellX, y, cellSize, cellSize);
            // 大于 4096 的是私聊玩家，否则低 8 位为频道序号
            if (this.chatListIds[i] > 4096) {
               this.manager.mainPanel.drawPartyIcon(g, this.chatListParams[i], cellX + 10, y + 10);
            } else {
               int list = this.chatListIds[i] & 0xFF;
               if (list >= 0 && list < channelNames.length()) {
                  String label = channelNames.substring(list, list + 1);
                  byte textOffset = 2;
                  GameMain.drawOutlinedText(g, label, cellX + (cellSize >> 1), y + textOffset, 16741634, 5982464, 17);
               }
            }

            cellX += cellSize + gap;
            shown++;
         }
      }

      // With a single entry there is nothing to switch to, so no arrows are drawn.
      if (shown >= 2) {
         int bounce = GameView.frameCount % 8 < 3 ? 2 : 0;
         this.manager.drawArrowButton(g, 0 - bounce, y + 8, 10, 4);
         this.addButton(21, 0, 0, 32, 32);
         this.manager.drawArrowButton(g, cellX + bounce + 20, y + 8, 10, 6);
         this.addButton(22, cellX, 0, 32, 32);
      }
   }

   /**
    * Replaces all five arrays with empty 128-slot ones, dropping every stored message, and resets
    * the ticker head, tail and blink clock.
    */
   public void initBuffers() {
      this.messageTexts = new String[128];
      this.messageTypes = new byte[128];
      this.messageSenderIds = new int[128];
      this.messageRefIds = new int[128];
      this.messageExtras = new byte[128];
      this.scrollHead = 0;
      this.messageTail = 0;
      this.blinkTicks = 0;
   }
}
