/*
 * Runs the app's screens as a numeric state machine. requestState records a pending state, and
 * update applies it on its next call: it saves the previous state, resets the shared offsets and
 * the model, and does per-state setup such as starting a cue or clearing sprite caches. paint
 * switches on currentState to one of the draw methods here or in GameModel. Each draw method reads
 * GameCanvas.lastKey and draws the frame, so a transition requested while painting takes effect on
 * the following update. loadData must run before loadCues, and both must run before update or
 * paint touch sprites, fonts or cues.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   /**
    * Screen id that paint and update switch on; the constructor sets -1, which matches no drawing
    * case.
    */
   public static int currentState;
   /**
    * -1 means no change is pending; requestState sets it and update consumes it.
    */
   public static int pendingState = -1;
   /**
    * State left at the last transition; the back key on the catalog and entry page returns here,
    * and state 39 checks it to tell a return from the game menu.
    */
   public static int previousState = -1;
   /**
    * Shared per-screen counter: blink phase 0-7 on the title, arrow nudge -3..3 on menus,
    * description scroll on character select, and on the catalog 0 for the list and nonzero for
    * reading.
    */
   public static int slideOffset;
   /**
    * Left x of the scrolling event text in the almanac, and blink phase 0-7 on the end screen.
    */
   public static int textX;
   /**
    * Cursor whose meaning depends on the state; on the ranking it is the first entry shown.
    */
   private int selectedIndex;
   public GameModel model;
   private TextLines entryTexts;
   /**
    * Zero-based page on state 4, with seven entry lines per page.
    */
   private int pageIndex;
   private int pageCount;
   private int entryCount;
   private SpriteBank backgroundSprites;
   private SpriteBank iconSprites;
   private SpriteBank portraitSprites;
   private SoundPlayer initCue;
   public static SoundPlayer menuCue;
   public static SoundPlayer selectCue;
   public static SoundPlayer backCue;
   public static SoundPlayer readCue;
   public static SoundPlayer confirmCue;
   public static SoundPlayer dateCue;
   public static SoundPlayer scrollCue;
   public static SoundPlayer pageCue;
   public static SoundPlayer upCue;
   public static SoundPlayer enterCue;
   public static SoundPlayer moveCue;
   public static SoundPlayer exitCue;
   public TextLines uiTexts;
   public TextLines extraTexts;
   private TextLines catalogTexts;
   public NumberFont numberFont;
   public NumberFont monthFont;
   private TextLines eventTexts;
   private int eventCount;
   private short[] eventIds;
   private byte[] eventMonths;
   private byte[] eventDays;
   /**
    * Indexed by month 1-12, with a leading 0 so month values index it directly; it is the divisor
    * that turns a day into a fraction of a month's 60 px.
    */
   private byte[] daysInMonth = new byte[]{0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   /**
    * Horizontal slide-in distance of the date bar; update sets 64 and each frame removes an eighth
    * of it.
    */
   private int dateBarOffset;
   /**
    * Current timeline scroll in pixels, eased toward the selected event's position.
    */
   private int timelineOffset;
   /**
    * Month of the event shown before; an event in an earlier month is placed a year further along.
    */
   private int lastMonth;
   /**
    * Counter 0-5 for the almanac icons in state 39; the game menu reuses it as its arrow nudge.
    */
   private int blinkTick;
   private int eventIndex;
   /**
    * Page of the open catalog article, six wrapped lines per page.
    */
   private int textPage;

   public GameScreen(GameCanvas canvas) {
      // -1 falls to paint's default case, so nothing is drawn until a state is requested and
      // applied.
      currentState = -1;
   }

   /**
    * The calls below read consecutive sections of the same resource, so their order must match
    * that resource's layout.
    */
   public final void loadData() throws Exception {
      GameCanvas.loadStock();
      this.model = new GameModel(this);
      SpriteBank resource = new SpriteBank('r', 0, 0);
      this.model.init(resource.getStream());
      this.model.idFont = new NumberFont(resource.readImage(), 12, 15);
      this.model.hourFont = new NumberFont(resource.readImage(), 6, 7);
      this.model.minuteFont = new NumberFont(resource.readImage(), 6, 7);
      this.model.dayFont = new NumberFont(resource.readImage(), 8, 13);
      this.model.monthFont = new NumberFont(resource.readImage(), 6, 7);
      this.model.yearFont = new NumberFont(resource.readImage(), 7, 9);
      this.numberFont = new NumberFont(resource.readImage(), 7, 10);
      this.monthFont = new NumberFont(resource.readImage(), 7, 10);
      this.catalogTexts = new TextLines(resource.getStream());
      this.uiTexts = new TextLines(resource.getStream());
      this.entryTexts = new TextLines(resource.getStream());
      this.entryCount = this.entryTexts.lineCount;
      // Ceiling division: for 15 lines, 15 / 7 = 2 with remainder 1, giving 3 pages. With no lines
      // the count is 0.
      this.pageCount = this.entryTexts.lineCount / 7;
      if (this.entryCount % 7 != 0) {
         ++this.pageCount;
      }

      this.eventTexts = new TextLines(resource.getStream());
      // Event i uses line i of eventTexts as its text, so the two sections must list events in the
      // same order.
      this.readEvents(resource.getStream());
      this.extraTexts = new TextLines(resource.getStream());
      PlayerStats.loadTables(resource.getStream());
      resource.close();
      // The icon bank is kept on the model; loadCues copies the reference into this screen's own
      // field.
      this.model.iconSprites = new SpriteBank('s', 83, 20);
      this.model.iconSprites.close();
   }

   /**
    * Needs loadData to have run first, because it writes into the model created there. It finishes
    * by copying the model's three sprite banks into local fields, so both sides draw from the same
    * banks.
    */
   public final void loadCues() throws Exception {
      this.model.portraitSprites = new SpriteBank('f', 24, 5);
      this.model.portraitSprites.close();
      this.model.backgroundSprites = new SpriteBank('b', 9, 1);
      this.model.backgroundSprites.close();
      this.initCue = new SoundPlayer(0);
      menuCue = new SoundPlayer(1);
      selectCue = new SoundPlayer(2);
      backCue = new SoundPlayer(3);
      readCue = new SoundPlayer(4);
      confirmCue = new SoundPlayer(5);
      dateCue = new SoundPlayer(9);
      upCue = new SoundPlayer(12);
      moveCue = new SoundPlayer(14);
      scrollCue = new SoundPlayer(110);
      pageCue = new SoundPlayer(111);
      enterCue = new SoundPlayer(113);
      exitCue = new SoundPlayer(116);
      this.backgroundSprites = this.model.backgroundSprites;
      this.iconSprites = this.model.iconSprites;
      this.portraitSprites = this.model.portraitSprites;
   }

   public final void update() {
      // At most one transition per call; a later requestState before this runs replaces an earlier
      // one.
      if (pendingState >= 0) {
         previousState = currentState;
         currentState = pendingState;
         pendingState = -1;
         // Both counters restart at zero so each screen begins its animation fresh; textX is set
         // first and its value is assigned to slideOffset.
         slideOffset = textX = 0;
         this.model.reset();
         switch(currentState) {
         case 0:
            GameCanvas.playLooping(this.initCue);
            return;
         case 2:
            this.selectedIndex = 5;
            return;
         case 4:
            this.pageIndex = 0;
            return;
         case 5:
         case 7:
         case 17:
         case 18:
         case 19:
         case 21:
         case 33:
         case 35:
         case 40:
         default:
            return;
         case 6:
            // The cursor starts on item 1 when the value stored for the current table is nonzero,
            // otherwise on item 0. Table 0 belongs to choice 5 and table 1 to every other choice.
            // drawOptionMenu reads the same value to pick item 1's label.
            this.selectedIndex = GameCanvas.readPacked(1, this.model.choice == 5 ? 0 : 1) == 0 ? 0 : 1;
            return;
         case 8:
            this.selectedIndex = 0;
            return;
         case 9:
            // slideOffset is already 0, so the catalog opens on the list view at its first entry.
            this.textPage = this.selectedIndex = 0;
            return;
         case 16:
            GameCanvas.playLooping(this.initCue);
            return;
         case 20:
            this.selectedIndex = 0;
            return;
         case 22:
            this.selectedIndex = 0;
            return;
         case 32:
            this.iconSprites.clearCache();
            this.backgroundSprites.clearCache();
            return;
         case 36:
            GameCanvas.playLooping(readCue);
            return;
         case 38:
            this.iconSprites.clearCache();
            this.backgroundSprites.clearCache();
            return;
         case 39:
            this.iconSprites.clearCache();
            this.backgroundSprites.clearCache();
            // Coming back from the game menu keeps eventIndex, timelineOffset and the date bar
            // where they were; only a fresh entry restarts the music and rebuilds the scroll.
            if (previousState == 20) {
               return;
            }

            GameCanvas.playLooping(menuCue);
            // Looks for the first event whose id matches the model's; if none matches, eventIndex
            // keeps its earlier value.
            for (int index = 0; index < this.eventCount; ++index) {
               if (this.eventIds[index] == this.model.eventId) {
                  this.eventIndex = index;
                  break;
               }
            }

            // Text starts at the right edge of the 128 px wide screen. The bar starts 64 px left
            // of centre. The timeline starts at 0 and eases toward the event. lastMonth 6 makes
            // events in months 1-5 lie a year ahead.
            textX = 128;
            this.dateBarOffset = 64;
            this.timelineOffset = 0;
            this.lastMonth = 6;
            GameCanvas.randomRange(0, 9999);
         }
      }

   }

   /**
    * No validation: any value, including one paint does not handle, is applied on the next update.
    */
   public static void requestState(int state) {
      pendingState = state;
   }

   public static void drawRightSoftkey(String text, int color) {
      // Anchor 24 is TOP|RIGHT, so the label ends at x 127 along the bottom strip.
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 127, 129, 24);
   }

   public static void drawLeftSoftkey(String text, int color) {
      // Anchor 20 is TOP|LEFT, so the label starts at x 1.
      GameCanvas.graphics.setColor(color);
      GameCanvas.graphics.drawString(text, 1, 129, 20);
   }

   public final void paint(Graphics graphics) {
      // States without their own case draw nothing here; case 7 draws its prompt and then reaches
      // the empty group, which only breaks.
      switch(currentState) {
      case 0:
         this.drawTitle();
         break;
      case 1:
      case 3:
      case 5:
      case 18:
      case 21:
      case 40:
         return;
      case 2:
         this.drawMainMenu(graphics);
         break;
      case 4:
         this.drawEntryPage(graphics);
         break;
      case 6:
         this.drawOptionMenu(graphics);
         break;
      case 7:
         this.drawSoundPrompt(graphics);
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      default:
         break;
      case 8:
         this.drawRanking(graphics);
         break;
      case 9:
         this.drawCatalog(graphics);
         break;
      case 19:
         this.drawEndScreen(graphics);
         break;
      case 20:
         this.drawGameMenu(graphics);
         break;
      case 22:
         this.drawCharacterSelect(graphics);
         break;
      case 32:
         this.model.drawMarket(graphics);
         break;
      case 33:
         this.model.drawStock(graphics);
         break;
      case 34:
         this.model.drawTrade(graphics);
         break;
      case 35:
         this.model.drawChart(graphics);
         break;
      case 36:
         this.model.drawReport(graphics);
         break;
      case 37:
         this.model.drawDetails(graphics);
         break;
      case 38:
         this.model.drawHoldings(graphics);
         break;
      case 39:
         this.drawAlmanacScroll(graphics);
         break;
      case 41:
         this.model.drawResult(graphics);
         break;
      case 42:
         this.model.drawGuide(graphics);
         break;
      case 43:
         this.model.drawSettlement(graphics);
      }

   }

   private void drawTitle() {
      // 268435455 means no key was pressed this frame
      if (GameCanvas.lastKey != 268435455) {
         GameCanvas.playLooping(dateCue);
         requestState(2);
      }

      GameCanvas.graphics.drawImage(this.backgroundSprites.getImage(2), 0, 0, 20);
      // slideOffset counts 0-7, so the prompt shows for four frames and hides for four.
      if (slideOffset < 4) {
         // Black copies offset by one pixel in each direction form an outline behind the white
         // text drawn last.
         GameCanvas.graphics.setColor(0);
         GameCanvas.graphics.drawString("按任意键开始", 63, 130, 17);
         GameCanvas.graphics.drawString("按任意键开始", 65, 130, 17);
         GameCanvas.graphics.drawString("按任意键开始", 64, 131, 17);
         GameCanvas.graphics.drawString("按任意键开始", 64, 129, 17);
         GameCanvas.graphics.setColor(16777215);
         GameCanvas.graphics.drawString("按任意键开始", 64, 130, 17);
      }

      ++slideOffset;
      slideOffset &= 7;
   }

   private void drawEntryPage(Graphics graphics) {
      switch(GameCanvas.lastKey) {
      case 2:
      case 52:
         // Keys 2 and 52 step back a page and keys 5 and 54 step forward; the false flag is passed
         // through to GameCanvas' step helpers.
         this.pageIndex = GameCanvas.wrapDecrement(this.pageIndex, this.pageCount, false);
         GameCanvas.playLooping(upCue);
         break;
      case 5:
      case 54:
         this.pageIndex = GameCanvas.wrapIncrement(this.pageIndex, this.pageCount, false);
         GameCanvas.playLooping(moveCue);
         break;
      case 21:
         // Returns to whichever state opened this page.
         requestState(previousState);
         GameCanvas.playLooping(enterCue);
      }

      graphics.drawImage(this.backgroundSprites.getImage(3), 0, 0, 20);
      graphics.setColor(15464959);
      graphics.fillRect(0, 119, 128, 30);
      graphics.drawImage(this.iconSprites.getImage(18), 0, 119, 20);
      graphics.setColor(32462);
      // The left arrow is drawn only when there is an earlier page, and the right one below only
      // when there is a later page.
      if (this.pageIndex > 0) {
         graphics.drawLine(36, 143, 36, 137);
         graphics.drawLine(35, 143, 32, 140);
         graphics.drawLine(32, 140, 35, 137);
      }

      if (this.pageIndex < this.pageCount - 1) {
         graphics.drawLine(91, 143, 91, 137);
         graphics.drawLine(92, 143, 95, 140);
         graphics.drawLine(95, 140, 92, 137);
      }

      int lineY = 0;
      int line = this.pageIndex * 7;

      for(int row = 0; row < 7 && line < this.entryCount; ++line) {
         graphics.drawString(this.entryTexts.getLine(line), 0, lineY, 20);
         lineY += 16;
         ++row;
      }

      int pageNumber = this.pageIndex + 1;
      // Shows a one-based page, for example 3/3.
      graphics.drawString(new StringBuffer().append(pageNumber).append("/").append(this.pageCount).toString(), 64, 133, 17);
      drawLeftSoftkey("返回", 32462);
   }

   private void drawMainMenu(Graphics graphics) {
      int chosen = -1;
      switch(GameCanvas.lastKey) {
      case 2:
      case 52:
         // A nudge of -3 or +3 shifts the matching arrow outward by 3 px; the end of this method
         // eases it back by 1 px per frame.
         slideOffset = -3;
         this.selectedIndex = GameCanvas.wrapDecrement(this.selectedIndex, 6, true);
         GameCanvas.playLooping(upCue);
         break;
      case 5:
      case 54:
         slideOffset = 3;
         this.selectedIndex = GameCanvas.wrapIncrement(this.selectedIndex, 6, true);
         GameCanvas.playLooping(moveCue);
         break;
      case 20:
      case 22:
      case 53:
         chosen = this.selectedIndex;
         GameCanvas.playLooping(enterCue);
      }

      // Items 0 and 5 store the choice and open the option menu. Item 1 opens the catalog, item 2
      // the entry pages, item 3 asks the canvas to stop, and item 4 toggles sound.
      switch(chosen) {
      case 0:
      case 5:
         this.model.choice = chosen;
         requestState(6);
         break;
      case 1:
         requestState(9);
         break;
      case 2:
         requestState(4);
         break;
      case 3:
         GameCanvas.requestStop();
         break;
      case 4:
         GameCanvas.toggleSound(confirmCue);
      }

      GameCanvas.fillScreen(15464959);
      graphics.drawImage(this.backgroundSprites.getImage(2), 0, 0, 20);
      graphics.drawImage(this.iconSprites.getImage(38), 64, 126, 17);
      int labelIndex = this.selectedIndex;
      // The sound item has two label rows in the strip: row 6 when the volume is 0, row 4
      // otherwise.
      if (labelIndex == 4) {
         labelIndex = GameCanvas.volume == 0 ? 6 : 4;
      }

      // Labels are stacked 13 px apart in image 37, so labelIndex * 13 picks the row for the
      // current item.
      GameCanvas.drawClipped(this.iconSprites.getImage(37), 39, 130, 0, labelIndex * 13, 49, 13);
      graphics.drawImage(this.iconSprites.getImage(39), slideOffset < 0 ? slideOffset + 9 : 9, 129, 17);
      graphics.drawImage(this.iconSprites.getImage(40), slideOffset > 0 ? slideOffset + 119 : 119, 129, 17);
      if (slideOffset < 0) {
         ++slideOffset;
      }

      if (slideOffset > 0) {
         --slideOffset;
      }

   }

   private void drawSoundPrompt(Graphics graphics) {
      GameCanvas.fillScreen(7129343);
      graphics.drawImage(this.backgroundSprites.getImage(6), 0, 23, 20);
      // Either answer fixes the volume, 255 or 0, and moves on to the title state 0.
      switch(GameCanvas.lastKey) {
      case 20:
      case 22:
      case 53:
         GameCanvas.volume = 255;
         requestState(0);
         break;
      case 21:
         GameCanvas.volume = 0;
         requestState(0);
      }

      graphics.setColor(32462);
      graphics.drawString("要打开音效吗?", 65, 73, 17);
      graphics.drawString("要打开音效吗?", 63, 73, 17);
      graphics.drawString("要打开音效吗?", 64, 74, 17);
      graphics.drawString("要打开音效吗?", 64, 72, 17);
      graphics.setColor(16777215);
      graphics.drawString("要打开音效吗?", 64, 73, 17);
      drawRightSoftkey("打开", 677024);
      drawLeftSoftkey("关闭", 677024);
   }

   /**
    * Layout: an unsigned byte count, so at most 255 events, then for each event a big-endian short
    * id, a month byte and a day byte. These fill three parallel arrays.
    */
   private void readEvents(DataInputStream stream) throws Exception {
      this.eventCount = stream.readUnsignedByte();
      this.eventIds = new short[this.eventCount];
      this.eventMonths = new byte[this.eventCount];
      this.eventDays = new byte[this.eventCount];

      for(int index = 0; index < this.eventCount; ++index) {
         this.eventIds[index] = stream.readShort();
         this.eventMonths[index] = stream.readByte();
         this.eventDays[index] = stream.readByte();
      }

   }

   /**
    * The timeline is 60 px per month, so one year is 720 px. It is also drawn under the game
    * menu, but the blinking icons and their counter only run in state 39.
    */
   private void drawAlmanacScroll(Graphics graphics) {
      GameCanvas.fillScreen(7129343);
      if (currentState == 39) {
         // blinkTick / 2 steps through 0, 1, 2, so icon 76 moves 0, 7 or 14 px and icon 29 bobs by
         // up to 2 px.
         graphics.drawImage(this.iconSprites.getImage(75), 100, 132, 20);
         ++this.blinkTick;
         this.blinkTick %= 6;
         graphics.drawImage(this.iconSprites.getImage(76), 100 + 7 * (this.blinkTick / 2), 132, 20);
         graphics.drawImage(this.iconSprites.getImage(29), 14, this.blinkTick / 2 + 132, 17);
      }

      graphics.drawImage(this.backgroundSprites.getImage(6), 0, 23, 20);
      // timeline position of the event: 60 pixels per month
      int target = this.eventMonths[this.eventIndex] * 60 - 60 - 64 + this.eventDays[this.eventIndex] * 60 / this.daysInMonth[this.eventMonths[this.eventIndex]];
      // Placing the event a year further along keeps the scroll moving forward across the new year
      // instead of back.
      if (this.eventMonths[this.eventIndex] < this.lastMonth) {
         target += 720;
      }

      // The step shrinks as the target nears: a distance of 400 moves 32 px a frame, and under 30
      // it moves 1 px. An offset past the target snaps to it.
      if (this.timelineOffset < target) {
         int distance = target - this.timelineOffset;
         if (distance >= 720) {
            this.timelineOffset += 64;
         } else if (distance >= 360) {
            this.timelineOffset += 32;
         } else if (distance >= 180) {
            this.timelineOffset += 16;
         } else if (distance >= 60) {
            this.timelineOffset += 8;
         } else if (distance >= 30) {
            this.timelineOffset += 4;
         } else {
            ++this.timelineOffset;
         }
      } else {
         this.timelineOffset = target;
      }

      // Month m sits at 60 * (m - 1) - timelineOffset. Once that x plus 720 fits within 128 px,
      // the month is drawn a year later, so January follows December on the right.
      int monthX = -this.timelineOffset;
      int month = 1;

      while(month <= 12) {
         int drawX = monthX;
         if (monthX + 720 <= 128) {
            drawX = monthX + 720;
         }

         // The number is centred on drawX at 7 px per digit, and icon 47 sits right of drawX by
         // half the digits at 6 px each.
         int labelX = drawX + (month < 10 ? 1 : 2) * 6 / 2;
         this.monthFont.drawNumber(graphics, drawX - (month < 10 ? 2 : 3) * 7 / 2, 34, month, 0, false, 20);
         graphics.drawImage(this.iconSprites.getImage(47), labelX, 34, 20);
         monthX += 60;
         ++month;
      }

      int barX = 64 - this.dateBarOffset;
      // Removes an eighth of the remaining distance, rounded down, each frame: 64 becomes 56, then
      // 49.
      this.dateBarOffset -= this.dateBarOffset >> 3;
      if (this.dateBarOffset <= 1) {
         this.dateBarOffset = 0;
      }

      graphics.drawImage(this.iconSprites.getImage(25), barX, 1, 17);
      // 29 px for single-digit month and day, plus 7 px for each two-digit field, so the date is
      // centred on barX.
      int dateWidth = 29;
      if (this.eventMonths[this.eventIndex] > 9) {
         dateWidth += 7;
      }

      if (this.eventDays[this.eventIndex] > 9) {
         dateWidth += 7;
      }

      int dateX = barX - dateWidth / 2;
      this.numberFont.drawNumber(graphics, dateX, 6, this.eventMonths[this.eventIndex], 0, false, 20);
      // The separator icon follows the month's digits at 7 px each, and the day starts 8 px after
      // it.
      int dayX = dateX + (this.eventMonths[this.eventIndex] > 9 ? 14 : 7);
      graphics.drawImage(this.iconSprites.getImage(48), dayX, 6, 20);
      dayX += 8;
      this.numberFont.drawNumber(graphics, dayX, 6, this.eventDays[this.eventIndex], 0, false, 20);
      int dayWidth = this.eventDays[this.eventIndex] > 9 ? 14 : 7;
      graphics.drawImage(this.iconSprites.getImage(24), dayX + dayWidth, 6, 20);
      // The text scrolls left 4 px per frame; the black copies below give it a shadow.
      textX -= 4;
      String text = "当年大事记：";
      text = new StringBuffer().append(text).append(this.eventTexts.getLine(this.eventIndex)).toString();
      graphics.setColor(0);
      graphics.drawString(text, textX + 1, 77, 20);
      graphics.drawString(text, textX, 78, 20);
      graphics.setColor(16777215);
      graphics.drawString(text, textX, 77, 20);
      // Once the whole string has left the screen, the next event with the model's id is chosen.
      // If the following entry has a different id, the search restarts from the first match, so
      // only events sharing the current id take turns.
      if (textX + GameCanvas.smallFont.stringWidth(text) <= 0) {
         this.lastMonth = this.eventMonths[this.eventIndex];
         ++this.eventIndex;
         if (this.eventIds[this.eventIndex] != this.model.eventId) {
            int index = 0;

            while(true) {
               if (index >= this.eventCount) {
                  break;
               }

               if (this.eventIds[index] == this.model.eventId) {
                  this.eventIndex = index;
                  break;
               }

               ++index;
            }
         }

         // Keeps the offset within one year, so the next target, measured against the new
         // lastMonth, continues from here.
         this.timelineOffset = target % 720;
         textX = 128;
      }

      // Anchor 24 right-aligns the id at x 126.
      this.model.idFont.drawNumber(graphics, 126, 60, this.model.eventId, 0, false, 24);
      switch(GameCanvas.lastKey) {
      case 21:
         // Key 21 opens the game menu, which draws this scroll underneath itself.
         requestState(20);
         return;
      case 22:
         // Same branch as choice 0 on the game menu: 42 when this byte is 0, otherwise 32.
         if (GameCanvas.readByte(3809) == 0) {
            requestState(42);
         } else {
            requestState(32);
         }
      default:
      }
   }

   private void drawCharacterSelect(Graphics graphics) {
      // Keys 2/52 and 5/54 move through eight characters with wraparound. Setting -20 holds the
      // description at its top for ten frames, because scrolling adds 2 a frame and negative
      // values draw as 0.
      switch(GameCanvas.lastKey) {
      case 2:
      case 52:
         GameCanvas.playLooping(upCue);
         this.selectedIndex = GameCanvas.wrapDecrement(this.selectedIndex, 8, true);
         slideOffset = -20;
         break;
      case 5:
      case 54:
         GameCanvas.playLooping(moveCue);
         this.selectedIndex = GameCanvas.wrapIncrement(this.selectedIndex, 8, true);
         slideOffset = -20;
         break;
      case 20:
      case 22:
      case 53:
         // Selecting hands the index to the model and returns before drawing this frame.
         this.model.select(this.selectedIndex);
         GameCanvas.playLooping(enterCue);
         return;
      case 21:
         requestState(2);
      }

      graphics.drawImage(this.backgroundSprites.getImage(3), 0, 40, 20);
      graphics.setColor(15464959);
      graphics.fillRect(0, 119, 128, 30);
      graphics.drawImage(this.iconSprites.getImage(18), 0, 119, 20);
      graphics.setColor(32462);
      graphics.fillRect(0, 0, 128, 40);
      graphics.drawImage(this.iconSprites.getImage(31), 64, 0, 17);
      graphics.drawImage(this.portraitSprites.getImage(0 + this.selectedIndex), 64, 27, 33);
      // Neighbours wrap: selecting 0 shows 7 on the left and 1 on the right.
      graphics.drawImage(this.portraitSprites.getImage(0 + (this.selectedIndex + 8 - 1) % 8), 30, 27, 33);
      graphics.drawImage(this.portraitSprites.getImage(0 + (this.selectedIndex + 1) % 8), 98, 27, 33);
      graphics.setColor(0);
      // Each character owns three uiTexts lines; line i * 3 is shown here, and line i * 3 + 1
      // below is the description.
      graphics.drawString(this.uiTexts.getLine(this.selectedIndex * 3 + 0), 64, 44, 17);
      graphics.setClip(0, 64, 128, 48);
      graphics.setColor(0);
      String description = this.uiTexts.getLine(this.selectedIndex * 3 + 1);
      // As used here, element 0 holds the wrapped line count and elements 1 onward hold each
      // line's length in characters.
      byte[] lineLengths = TextLines.wrapText(description, 98, 6);
      // total scroll height; lines scrolled above the box wrap around to the bottom
      int scrollHeight = (lineLengths[0] + 2) * 16;
      int start = 0;
      // Lines start above the 48 px box by the scroll amount. Negative values are the hold after
      // moving, so they count as 0.
      int lineY = -(slideOffset < 0 ? 0 : slideOffset);
      int line = 1;

      // Draws up to four 16 px lines into the box. A line scrolled above the top is drawn again
      // one scrollHeight lower when that lands inside. The +2 in scrollHeight leaves a two-line
      // gap before the text repeats.
      for(int drawn = 0; drawn <= 3 && line <= lineLengths[0]; ++line) {
         int drawY = lineY;
         if (lineY + 16 > 0) {
            graphics.drawSubstring(description, start, lineLengths[line], 10, 64 + lineY, 20);
            ++drawn;
         } else if (lineY + scrollHeight < 48) {
            drawY = lineY + scrollHeight;
            graphics.drawSubstring(description, start, lineLengths[line], 10, 64 + drawY, 20);
            ++drawn;
         }

         start += lineLengths[line];
         lineY += 16;
      }

      // Text of three lines or fewer fits the box and stays still; longer text loops, with
      // slideOffset wrapped back by scrollHeight.
      if (lineLengths[0] > 3) {
         slideOffset += 2;
         if (scrollHeight <= slideOffset) {
            slideOffset -= scrollHeight;
         }
      }

      // Restores the full 128 x 149 clip so the soft keys are not cut off.
      graphics.setClip(0, 0, 128, 149);
      drawRightSoftkey("选择", 0);
      drawLeftSoftkey("返回", 0);
   }

   private void drawEndScreen(Graphics graphics) {
      graphics.drawImage(this.backgroundSprites.getImage(3), 0, 0, 20);
      graphics.setColor(15464959);
      graphics.fillRect(0, 119, 128, 30);
      graphics.drawImage(this.iconSprites.getImage(18), 0, 119, 20);
      // textX counts 0-7: portrait 8 + p shows low for five frames, then portrait 16 + p shows
      // higher for three.
      ++textX;
      textX &= 7;
      if (textX < 5) {
         graphics.drawImage(this.portraitSprites.getImage(8 + this.model.portrait), 64, 50, 33);
      } else {
         graphics.drawImage(this.portraitSprites.getImage(16 + this.model.portrait), 64, 36, 33);
      }

      graphics.setColor(15464959);
      graphics.fillRect(4, 87, 120, 32);
      graphics.setColor(32462);
      graphics.drawString(this.uiTexts.getLine(this.model.portrait * 3 + 0), 64, 87, 17);
      drawLeftSoftkey("结束", 32462);
      switch(GameCanvas.lastKey) {
      case 21:
         requestState(2);
      default:
      }
   }

   private void drawRanking(Graphics graphics) {
      graphics.drawImage(this.backgroundSprites.getImage(3), 0, 0, 20);
      graphics.setColor(15464959);
      graphics.fillRect(0, 119, 128, 30);
      graphics.drawImage(this.iconSprites.getImage(18), 0, 119, 20);
      graphics.setColor(32462);
      int rowY = 10;
      int shown = 0;
      // Choice 5 uses table 0 and every other choice uses table 1. Each table has ten slots,
      // starting at slot table * 10.
      int table = this.model.choice == 5 ? 0 : 1;
      int entry = this.selectedIndex + table * 10;

      int score;
      // Shows up to three entries starting at selectedIndex, stopping at the table's end or at the
      // first entry whose score reads 0.
      for(int row = 0; entry < (table + 1) * 10 && row < 3 && (score = GameCanvas.readPacked(2532, entry)) != 0; ++entry) {
         this.model.idFont.drawNumber(graphics, 103, rowY + 0, score, 0, false, 24);
         // The stored value is scaled by 1000 for display.
         this.numberFont.drawNumber(graphics, 123, rowY + 21, GameCanvas.readPacked(1252, entry) * 1000, 0, false, 24);
         graphics.drawImage(this.portraitSprites.getImage(0 + GameCanvas.readPacked(929, entry)), 5, rowY, 20);
         graphics.drawString(this.uiTexts.getLine(GameCanvas.readPacked(929, entry) * 3 + 0), 35, rowY + 7, 20);
         graphics.drawImage(this.iconSprites.getImage(81), 123, rowY + 0, 24);
         ++row;
         rowY += 32;
      }

      // shown counts the table's entries, so the scroll reaches those past the third row
      while(shown < 10 && GameCanvas.readPacked(2532, table * 10 + shown) != 0) {
         ++shown;
      }

      if (shown == 0) {
         graphics.drawString("还没有人进入榜单", 64, 74, 33);
      }

      if (shown > 3) {
         graphics.drawImage(this.iconSprites.getImage(80), 64, 146, 33);
      }

      drawLeftSoftkey("返回", 32462);
      switch(GameCanvas.lastKey) {
      case 1:
      case 50:
         // Scrolling needs more than three entries. selectedIndex can rise until the last entry is
         // the top row: with 5 entries it stops at 4.
         if (shown > 3 && this.selectedIndex > 0) {
            --this.selectedIndex;
            GameCanvas.playLooping(moveCue);
         }
         break;
      case 6:
      case 56:
         if (shown > 3 && this.selectedIndex + 1 < shown) {
            ++this.selectedIndex;
            GameCanvas.playLooping(moveCue);
         }
         break;
      case 21:
         // Back returns to the option menu.
         requestState(6);
         GameCanvas.playLooping(enterCue);
      }

   }

   private void drawGameMenu(Graphics graphics) {
      int chosen = -1;
      // blinkTick is free to act as the arrow nudge here, because the scroll drawn below advances
      // it only in state 39.
      switch(GameCanvas.lastKey) {
      case 2:
      case 52:
         this.blinkTick = -3;
         this.selectedIndex = GameCanvas.wrapDecrement(this.selectedIndex, 4, true);
         GameCanvas.playLooping(upCue);
         break;
      case 5:
      case 54:
         this.blinkTick = 3;
         this.selectedIndex = GameCanvas.wrapIncrement(this.selectedIndex, 4, true);
         GameCanvas.playLooping(moveCue);
         break;
      case 20:
      case 22:
      case 53:
         chosen = this.selectedIndex;
         GameCanvas.playLooping(enterCue);
         break;
      case 21:
         // Returning to 39 keeps the scroll's place, because update skips its rebuild when the
         // previous state is 20.
         requestState(39);
      }

      switch(chosen) {
      case 0:
         if (GameCanvas.readByte(3809) == 0) {
            requestState(42);
         } else {
            requestState(32);
         }
         break;
      case 1:
         requestState(9);
         break;
      case 2:
         GameCanvas.toggleSound(confirmCue);
         break;
      case 3:
         requestState(2);
      }

      // consume the key so the scroll underneath does not react to it
      GameCanvas.lastKey = 268435455;
      this.drawAlmanacScroll(graphics);
      graphics.drawImage(this.iconSprites.getImage(38), 64, 126, 17);
      int labelIndex = this.selectedIndex;
      // Item 2 is the sound toggle; row 4 of image 28 replaces its label when the volume is 0.
      if (labelIndex == 2) {
         labelIndex = GameCanvas.volume == 0 ? 4 : 2;
      }

      GameCanvas.drawClipped(this.iconSprites.getImage(28), 39, 130, 0, labelIndex * 13, 49, 13);
      graphics.drawImage(this.iconSprites.getImage(39), this.blinkTick < 0 ? this.blinkTick + 9 : 9, 129, 17);
      graphics.drawImage(this.iconSprites.getImage(40), this.blinkTick > 0 ? this.blinkTick + 119 : 119, 129, 17);
      if (this.blinkTick < 0) {
         ++this.blinkTick;
      }

      if (this.blinkTick > 0) {
         --this.blinkTick;
      }

   }

   private void drawCatalog(Graphics graphics) {
      GameCanvas.fillScreen(16777215);
      // With slideOffset 0 this shows the list of titles; any other value shows the selected
      // article.
      if (slideOffset == 0) {
         switch(GameCanvas.lastKey) {
         case 1:
         case 50:
            // Keys 1/50 and 6/56 move one entry, and keys 2/52 and 5/54 move one page of five.
            // Out-of-range results are fixed by the clamp below, not by wrapping.
            --this.selectedIndex;
            GameCanvas.playLooping(upCue);
            break;
         case 2:
         case 52:
            this.selectedIndex -= 5;
            GameCanvas.playLooping(pageCue);
            break;
         case 5:
         case 54:
            this.selectedIndex += 5;
            GameCanvas.playLooping(pageCue);
            break;
         case 6:
         case 56:
            ++this.selectedIndex;
            GameCanvas.playLooping(moveCue);
            break;
         case 20:
         case 22:
         case 53:
            slideOffset = 1;
            this.textPage = 0;
            GameCanvas.playLooping(enterCue);
            break;
         case 21:
            requestState(previousState);
            break;
         default:
            // digit keys pick an entry on the current page
            if ((GameCanvas.lastKey & 0xff00) == 4352) {
               // Keeps the page and replaces the row with the key's low four bits: on index 12 a
               // key whose low bits are 3 gives 13. The clamp below then bounds it.
               this.selectedIndex = this.selectedIndex / 5 * 5 + (GameCanvas.lastKey & 15);
            }
         }

         graphics.setColor(255);
         graphics.drawString("目      录", 64, 4, 17);
         // catalogTexts stores two lines per entry, the title at 2i and the body at 2i + 1, so
         // there are lineCount >> 1 entries.
         this.selectedIndex = GameCanvas.clamp(this.selectedIndex, 0, (this.catalogTexts.lineCount >> 1) - 1);
         int page = this.selectedIndex / 5;
         int row = 0;

         for(int entry = page * 5; row < 5 && entry < this.catalogTexts.lineCount >> 1; ++row) {
            if (entry == this.selectedIndex) {
               graphics.setColor(16711680);
            } else {
               graphics.setColor(0);
            }

            graphics.drawString(this.catalogTexts.getLine(entry << 1), 2, 26 + row * 19, 20);
            ++entry;
         }

         graphics.setColor(11184895);

         for(int line = 0; line < 5; ++line) {
            graphics.drawLine(2, 26 + line * 19 + 19 - 1, 126, 26 + line * 19 + 19 - 1);
         }

         graphics.setColor(0);
         // Ceiling of entries / 5: 23 entries give 5 pages.
         int pages = (this.catalogTexts.lineCount >> 1) % 5 == 0 ? (this.catalogTexts.lineCount >> 1) / 5 : (this.catalogTexts.lineCount >> 1) / 5 + 1;
         // Packs page and total into one value, so page 2 of 5 draws as 205, with icon 61 drawn
         // over its middle. This reads correctly only while pages stay under 100.
         this.numberFont.drawNumber(graphics, 64, 132, (page + 1) * 100 + pages, 0, false, 17);
         graphics.drawImage(this.iconSprites.getImage(61), 64, 132, 17);
         if (page > 0) {
            graphics.drawImage(this.iconSprites.getImage(39), 40, 132, 17);
         }

         if (page < pages - 1) {
            graphics.drawImage(this.iconSprites.getImage(40), 88, 132, 17);
         }

         drawRightSoftkey("阅读", 0);
         drawLeftSoftkey("返回", 0);
      } else {
         graphics.setColor(255);
         graphics.drawString(this.catalogTexts.getLine(this.selectedIndex << 1), 15, 4, 20);
         String body = this.catalogTexts.getLine((this.selectedIndex << 1) + 1);
         // Wraps the body to 114 px, and the loop skips the first textPage * 6 lines before
         // drawing up to six.
         byte[] lineLengths = TextLines.wrapText(body, 114, 6);
         graphics.setColor(0);
         int start = 0;
         int row = 0;
         int line = 1;

         while(row < 6 && line <= lineLengths[0]) {
            if (line > this.textPage * 6) {
               graphics.drawSubstring(body, start, lineLengths[line], 2, 26 + row * 16, 20);
               ++row;
            }

            start += lineLengths[line];
            ++line;
         }

         graphics.setColor(0);
         // Ceiling of wrapped lines / 6; a body of 13 lines has 3 pages.
         int pages = lineLengths[0] % 6 == 0 ? lineLengths[0] / 6 : lineLengths[0] / 6 + 1;
         this.numberFont.drawNumber(graphics, 64, 132, (this.textPage + 1) * 100 + pages, 0, false, 17);
         graphics.drawImage(this.iconSprites.getImage(61), 64, 132, 17);
         if (this.textPage > 0) {
            graphics.drawImage(this.iconSprites.getImage(39), 40, 132, 17);
         }

         if (this.textPage < pages - 1) {
            graphics.drawImage(this.iconSprites.getImage(40), 88, 132, 17);
         }

         drawRightSoftkey(" ", 0);
         drawLeftSoftkey("返回", 0);
         switch(GameCanvas.lastKey) {
         case 2:
         case 52:
            this.textPage = GameCanvas.wrapDecrement(this.textPage, pages, false);
            GameCanvas.playLooping(pageCue);
            return;
         case 5:
         case 54:
            this.textPage = GameCanvas.wrapIncrement(this.textPage, pages, false);
            GameCanvas.playLooping(pageCue);
            return;
         case 21:
            // Back returns to the list and leaves selectedIndex on the article just read.
            slideOffset = 0;
         default:
         }
      }
   }

   private void drawOptionMenu(Graphics graphics) {
      int chosen = -1;
      switch(GameCanvas.lastKey) {
      case 2:
      case 52:
         slideOffset = -3;
         this.selectedIndex = GameCanvas.wrapDecrement(this.selectedIndex, 4, true);
         GameCanvas.playLooping(upCue);
         break;
      case 5:
      case 54:
         slideOffset = 3;
         this.selectedIndex = GameCanvas.wrapIncrement(this.selectedIndex, 4, true);
         GameCanvas.playLooping(moveCue);
         break;
      case 20:
      case 22:
      case 53:
         chosen = this.selectedIndex;
         GameCanvas.playLooping(enterCue);
         break;
      case 21:
         requestState(2);
      }

      // Item 0 opens character select, item 1 confirms the model only when canEnter accepts the
      // current choice, item 2 returns to the main menu, and item 3 opens the ranking.
      switch(chosen) {
      case 0:
         requestState(22);
         break;
      case 1:
         if (this.model.canEnter(this.model.choice)) {
            this.model.confirm();
         }
         break;
      case 2:
         requestState(2);
         break;
      case 3:
         requestState(8);
      }

      GameCanvas.fillScreen(15464959);
      graphics.drawImage(this.backgroundSprites.getImage(2), 0, 0, 20);
      graphics.drawImage(this.iconSprites.getImage(38), 64, 126, 17);
      int labelIndex = this.selectedIndex;
      // Item 1 shows the alternative label row 4 when the stored value that update's case 6 also
      // reads is 0.
      if (labelIndex == 1) {
         int saved = GameCanvas.readPacked(1, this.model.choice == 5 ? 0 : 1);
         if (saved == 0) {
            labelIndex = 4;
         }
      }

      GameCanvas.drawClipped(this.iconSprites.getImage(33), 33, 130, 0, labelIndex * 13, 61, 13);
      graphics.drawImage(this.iconSprites.getImage(39), slideOffset < 0 ? slideOffset + 9 : 9, 129, 17);
      graphics.drawImage(this.iconSprites.getImage(40), slideOffset > 0 ? slideOffset + 119 : 119, 129, 17);
      if (slideOffset < 0) {
         ++slideOffset;
      }

      if (slideOffset > 0) {
         --slideOffset;
      }

   }
}
