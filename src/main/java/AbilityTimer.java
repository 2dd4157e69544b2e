/*
 * Runs a Processing sketch in an always-on-top, borderless window with two modes. Checklist mode
 * shows mission checkboxes, a bar that starts a countdown, a clock that highlights scheduled slots
 * and an optional side panel; timer mode shows a small, semi-transparent countdown. draw() picks
 * the item list for the current mode and redraws it only when input, the clock or a flag in the
 * static Glbl holder calls for it. When the side panel is open, the screen is captured about twice
 * a second and levels, experience values, HP bars and a participant count are read by matching
 * binarized patches against bit tables. Mission progress is read from a CSV in setup() and written
 * back in exit().
 */
import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JFrame;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PSurface;
import processing.data.Table;
import processing.data.TableRow;
import processing.event.MouseEvent;
import processing.sound.SoundFile;

/**
 * Each GuiItem subclass is an inner class, so its render and press code calls the sketch's drawing
 * functions and reads its mouse fields directly.
 */
public class AbilityTimer extends PApplet {


  /*** Constants ***/

  static enum AppMode {
    Checklist,
    Timer,
  }

  /**
   * Chooses which bit table and error threshold ocrNumber uses; EnhLv and EnhNext share one table
   * and the same threshold.
   */
  static enum OcrKind {
    EnhLv,
    EnhNext,
    InfoLv,
    InfoNext,
    Players,
  }

  final String AppName = "AbilityTimer";
  final String AppVersion = "0.74";
  /**
   * The save file holds a single "value" column with one row per mission, in the order missions
   * appear in Items.csv. exit() writes it and setup() reads it back by position.
   */
  final String SaveFileName = "save.csv";
  final String ChimeFileName = "chime.mp3";
  final String JoinedFileName = "joined.mp3";


  /*** Global instances & variables ***/

  ArrayList<GuiItem> timerModeItems = new ArrayList<GuiItem>();
  /**
   * Items render in insertion order, so later items draw over earlier ones. The wall clock's popup
   * table is added after the mission rows and therefore covers them.
   */
  ArrayList<GuiItem> checklistModeItems = new ArrayList<GuiItem>();
  /**
   * Holds the same Mission objects that were added to checklistModeItems, kept separately so
   * exit() can save their values in Items.csv order.
   */
  ArrayList<Mission> missions = new ArrayList<Mission>();
  Scouter scouter;

  /**
   * Processing requires size() here rather than in setup(); this is the plain checklist size,
   * which Glbl.changeSize replaces when the mode or the side panel changes.
   */
  public void settings() {
    size(Glbl.W, Glbl.H);
  }

  public void setup() {
    // AWT lets a frame's decoration change only while the frame is not displayable, so the frame
    // is disposed, made undecorated and shown again.
    surface.setAlwaysOnTop(true);

    PSurfaceAWT.SmoothCanvas smoothCanvas = (PSurfaceAWT.SmoothCanvas)surface.getNative();
    JFrame jframe = (JFrame)smoothCanvas.getFrame();
    jframe.dispose();
    jframe.setUndecorated(true);
    jframe.setVisible(true);
    surface.setResizable(true);

    smooth();

    // The bar lives in the checklist list while the display it starts lives in the timer list, so
    // a press on the bar switches modes through TimerDisplay.start.
    TimerDisplay tmdisp = new TimerDisplay(20, 5);
    timerModeItems.add(tmdisp);
    timerModeItems.add(new CloseButton(110, 0));
    timerModeItems.add(new MinimizeButton(90, 0));
    TimerBar tmbar = new TimerBar(5, 5, tmdisp);
    checklistModeItems.add(tmbar);

    PFont font12 = loadFont("mplus-2p-bold-12.vlw");
    PFont font24 = loadFont("mplus-2m-bold-24.vlw");
    // This must run before any render or press, because item code reads Glbl.font12, Glbl.font24
    // and Glbl.jf (in isOver) and plays Glbl.chime.
    Glbl.setInstances(surface, jframe, font12, font24, new SoundFile(this, ChimeFileName), new SoundFile(this, JoinedFileName));

    // The loop below checks savedTbl for null, so when no save data loads every mission starts
    // with no boxes checked.
    Table savedTbl = loadTable(SaveFileName, "header");
    Table itemTbl = loadTable("Items.csv", "header");

    // Los Angeles is the default zone; a service row whose name equals the literal below switches
    // it to Asia/Tokyo. WallClock later chooses its slot table by this zone.
    ZoneId zoneid = ZoneId.of("America/Los_Angeles");
    // i counts saved rows already used and advances only when one is taken. Saved values are
    // therefore matched to missions by position, not by name.
    int i = 0;
    int missionNum = 0;

    for (TableRow itemRow : itemTbl.rows()) {
      String kind = itemRow.getString("kind");

      if (kind.equals("mission")) {
        String name = itemRow.getString("name");
        // For a mission row, "value" in Items.csv is the number of checkboxes, while the saved
        // "value" is how many leading boxes start checked.
        int items = itemRow.getInt("value");
        int value = 0;

        if (savedTbl != null) {
          if (i < savedTbl.getRowCount()) {
            TableRow savedRow = savedTbl.getRow(i);
            if (savedRow != null) {
              value = savedRow.getInt("value");
              i++;
            }
          }
        }

        // Mission rows are stacked 29 px apart from y=5; for example the third mission (missionNum
        // 2) is placed at y=63.
        Mission m = new Mission(5, 5 + 29 * missionNum, name, items, value);
        missionNum++;
        checklistModeItems.add(m);
        missions.add(m);
      } else if (kind.equals("service")) {
        String name = itemRow.getString("name");
        // Only service rows matter here, and only the zone choice is read from them; other row
        // kinds are skipped.
        if (name.equals("DMM")) {
          zoneid = ZoneId.of("Asia/Tokyo");
        }
      }
    }

    WallClock wallc = new WallClock(zoneid);
    checklistModeItems.add(wallc);
    checklistModeItems.add(new TimerBarLabel(tmbar));
    checklistModeItems.add(new CloseButton(220, 0));
    checklistModeItems.add(new MinimizeButton(200, 0));

    // The scouter is built now, but its Robot and arrays are created only when the drawer is
    // opened and initialize() succeeds.
    scouter = new Scouter(AppName, AppVersion);
    DrawerButton drawerb = new DrawerButton(220, 127, scouter);
    checklistModeItems.add(drawerb);
  }


  /*** Processing callbacks ***/

  long prevEpochSecond = 0;
  /**
   * Holds 0 or 0x200: the half of the 1024 ms millis cycle in which the next capture may run.
   */
  int toggle = 0;

  public void draw() {
    // Set on every frame and cleared by any isOver call that reports a hit, so mouseDragged moves
    // the window only when the pointer was not over an item.
    Glbl.setBgSelected(true);

    // Glbl starts with prevMode and mode different, so the first frame always takes this branch
    // and sets the window size and opacity.
    boolean changed = (Glbl.prevMode != Glbl.mode);

    // On a mode change the window is resized and its opacity changed, and this frame returns
    // without drawing. The cleared second counter and Glbl.mustRedraw then force a full render at
    // the new size on the next frame.
    if (changed) {
      background(224);
      Glbl.changeSize();
      Glbl.mustRedraw = true;
      prevEpochSecond = 0;

      Glbl.prevMode = Glbl.mode;
      return;
    }

    boolean mustRedraw = false;
    ArrayList<GuiItem> gitems = timerModeItems;

    // The countdown shows tenths of a second, so timer mode renders on every frame.
    if (Glbl.isTimerMode()) {
      mustRedraw = true;

    } else {
      gitems = checklistModeItems;
      long currentEpochSecond = Instant.now().getEpochSecond();

      // alternate between both halves of a 1024ms cycle, so the screen is captured about every 512ms
      if (Glbl.scouterEnabled && (millis() & 0x200) == toggle) {
        // The capture only records whether the marker was found; reading HP and accessories
        // happens later, when the scouter renders inside DrawerButton.render.
        scouter.findKamihimeWindow();
        mustRedraw = true;
        toggle = (toggle == 0) ? 0x200 : 0;
      }

      // Redraw triggers: an explicit request, a capture just taken, a press or pointer move, every
      // second during the last minute of a scheduled slot (so seconds can tick), and every minute
      // boundary. For example, prevEpochSecond 119 and current 120 give 1 and 2 after dividing by
      // 60, so the frame renders.
      if (Glbl.mustRedraw
      || mustRedraw
      || mousePressed
      || pmouseX != mouseX
      || pmouseY != mouseY
      || (Glbl.isLastOneMinute && currentEpochSecond != prevEpochSecond)
      || ((currentEpochSecond /60) != (prevEpochSecond /60))
      ) {
        mustRedraw = true;
      }

      prevEpochSecond = currentEpochSecond;
    }

    // TAKE CARE: draw() is called (redrawed) 60 times/sec by default
    Glbl.mustRedraw = false;

    // background(224) clears the whole canvas first, so every item in the list must render for the
    // frame to be complete.
    if (mustRedraw) {
      background(224);
      for (GuiItem item : gitems) {
        item.render();
      }
    }
  }


  /**
   * Pointer offset inside the window at the moment of the press; mouseDragged keeps that point
   * under the pointer.
   */
  int prevMouseX = 0;
  int prevMouseY = 0;

  /**
   * Every item in the active list gets the press and decides for itself through isOver whether the
   * press is meant for it.
   */
  public void mousePressed() {
    prevMouseX = mouseX;
    prevMouseY = mouseY;

    ArrayList<GuiItem> gitems = timerModeItems;
    if (Glbl.isChecklistMode()) {
      gitems = checklistModeItems;
    }

    for (GuiItem item : gitems) {
      item.press();
    }
  }

  public void mouseReleased() {
    ;
  }

  /**
   * The new window origin is the screen pointer minus the press offset. For example, a press at
   * (30,40) inside the window with the pointer at (500,300) on screen puts the window at
   * (470,260).
   */
  public void mouseDragged() {
    if (Glbl.isBgSelected()) {
      Point mouse = MouseInfo.getPointerInfo().getLocation();
      surface.setLocation(mouse.x - prevMouseX, mouse.y - prevMouseY);
    }
  }

  public void mouseWheel(MouseEvent event) {
    // Forces a render so values changed by the wheel show up even if the pointer did not move.
    Glbl.mustRedraw = true;

    ArrayList<GuiItem> gitems = timerModeItems;
    if (Glbl.isChecklistMode()) {
      gitems = checklistModeItems;
    }

    for (GuiItem item : gitems) {
      item.wheel(event);
    }

  }


  /*** Override Methods ***/

  @Override
  public void exit() {
    // Rows are written in missions order, which is the order setup() uses to read them back.
    // CloseButton calls this method, so closing through it saves progress before the sketch ends.
    Table tbl = new Table();
    tbl.addColumn("value");
    for (Mission m: missions) {
      TableRow row = tbl.addRow();
      row.setInt("value", m.getValue());
    }
    saveTable(tbl, SaveFileName);

    super.exit();
  }


  /*** Static methods ***/

  static public int getR(int c) {
    // Extracts one 8-bit channel from a packed ARGB int; the alpha byte is ignored. For example,
    // 0x00B7834B gives 0xB7 (183) for red.
    return (c >> 16) & 0xFF;
  }

  static public int getG(int c) {
    return (c >> 8) & 0xFF;
  }

  static public int getB(int c) {
    return c & 0xFF;
  }

  /**
   * Left-pads the number with spaces to the given width, for example nfspc(7,3) gives "  7". A
   * number already at least that wide is returned unpadded: nfspc(1234,3) gives "1234".
   */
  static public String nfspc(int value, int width) {
    String str = nf(value);

    for (int i = str.length(); i < width; i++) {
      str = " " + str;
    }

    return str;
  }

  /**
   * Static state shared by the sketch and all inner classes. setInstances must run before
   * changeSize or any isOver, because both use jf and ps.
   */
  static class Glbl {
    static final int W = 240;
    static final int H = 320;
    static final int TimerW = 130;
    static final int TimerH = 100;
    static AppMode mode = AppMode.Checklist;
    static AppMode prevMode = AppMode.Timer;
    /**
     * Recomputed by WallClock.render on each checklist render and read by draw() to decide whether
     * to redraw every second.
     */
    static boolean isLastOneMinute = false;
    /**
     * Set only by DrawerButton after a successful Scouter.initialize; it widens the window and
     * enables screen capture in draw().
     */
    static boolean scouterEnabled = false;
    static boolean bgSelected = false;
    /**
     * Requests a full render on the next frame; draw() clears it once per frame.
     */
    static boolean mustRedraw = false;
    static PSurface ps;
    static JFrame jf;
    static PFont font12;
    static PFont font24;
    static SoundFile chime;
    static SoundFile joined;
    /**
     * When set, OCR prints each packed row and the scores, and the sample patches are drawn on the
     * canvas.
     */
    static boolean DebugOcr = false;
    static boolean DebugHp = false;

    static public void setInstances(PSurface _ps, JFrame _jf, PFont _f12, PFont _f24, SoundFile _chime, SoundFile _joined) {
      ps = _ps;
      jf = _jf;
      font12 = _f12;
      font24 = _f24;
      chime = _chime;
      joined = _joined;
    }

    static public boolean isTimerMode() {
      return (mode == AppMode.Timer);
    }

    static public boolean isChecklistMode() {
      return (mode == AppMode.Checklist);
    }

    /**
     * Timer mode uses 130×100 at 50% opacity. Checklist mode uses 240×320 at 75%, or 840×320 fully
     * opaque when the 600 px scouter panel is shown.
     */
    static public void changeSize() {
      if (isTimerMode()) {
        jf.setOpacity(0.5f);
        ps.setSize(TimerW, TimerH);
      } else {
        if (scouterEnabled)  {
          jf.setOpacity(1.0f);
          ps.setSize(W + Scouter.W, H);
        } else {
          jf.setOpacity(0.75f);
          ps.setSize(W, H);
        }
      }
    }

    static public void setBgSelected(boolean value) {
      bgSelected = value;
    }

    static public boolean isBgSelected() {
      return bgSelected;
    }

    /**
     * Counts set bits by testing the low bit and shifting right until the value is 0; for example
     * 0b1011 gives 3. A negative argument returns 0 because the loop condition fails at once.
     */
    static public int countHotbits(int value) {
      int result = 0;
      while(value > 0) {
        if ((value & 0x01) == 1) {
          result++;
        }
        value >>>= 1;  // logical shift
      }
      return result;
    }


    /**
     * Binarizes img in place, then packs each row into a short, with the leftmost pixel as the
     * highest bit and a pixel counting as set when its green channel is nonzero. The rows are
     * compared with every table entry at shift 0 and 1 and the closest entry wins. img must be
     * exactly tableW wide, because tableW is used as the row stride, and tableW must be at most 16
     * bits.
     */
    static public int ocrImage(PImage img, short[][] table, int[] wh, float BinarizationThreshold, int errorThreshold) {
      // After THRESHOLD at 0.8 each pixel is pure black or white, so testing any channel for a
      // value above 0 separates the two.
      img.filter(THRESHOLD, BinarizationThreshold);
      int tableW = wh[0];
      int tableH = wh[1];
      short[] line = new short[tableH];

      for (int py = 0; py < tableH; py++) {
        line[py] = 0;

        for (int px = 0; px < tableW; px++) {
          int c = img.pixels[(tableW * py) + px];
          c = getG(c);
          // Shifting before OR-ing builds the row left to right; for a 3-pixel row of white,
          // black, white the result is 0b101.
          line[py] = (short)(line[py] << 1);
          line[py] |= (c > 0) ? 1 : 0;
        }

        if (DebugOcr) {
          println("y" + nf(py, 2) + ": " + hex(line[py], 3) + " : " + binary(line[py], tableW));
        }
      }

      if (DebugOcr) {
        print("OCR diff ");
      }

      // minDiff starts at the largest possible plain mismatch count. Because the comparison below
      // is strict, ties keep the earlier table index.
      int minDiff = tableW * tableH;
      int minDiffNum = 0;
      int[] totalDiff = new int[table.length];

      for (int num = 0; num < table.length; num++) {
        int diff[] = new int[2];

        // Sft 1 compares the table entry moved one pixel to the left, which tolerates a capture
        // misaligned by one column.
        for (int sft = 0; sft < diff.length; sft++) {
          for (int i = 0; i < tableH; i++) {
            int tmp = table[num][i] << sft;
            tmp ^= line[i];

            // With the weighting below, a row with 2 mismatching pixels adds 2, while a row with 3
            // adds 6. This penalises a whole wrong stroke more than scattered noise.
            int bits = countHotbits(tmp);

            // rows with several mismatching pixels count double
            if (bits >= 3) {
              bits *= 2;
            }

            diff[sft] += bits;
          }
        }

        // Each entry is scored by the better of its two alignments.
        totalDiff[num] = (diff[0] < diff[1]) ? diff[0] : diff[1];
        if (totalDiff[num] < minDiff) {
          minDiff = totalDiff[num];
          minDiffNum = num;
        }

        if (DebugOcr) {
          print(nf(num) + ":" + nf(totalDiff[num]) + " ");
        }
      }

      if (DebugOcr) {
        println("");
      }

      // The threshold is exclusive: with 25, a best score of 24 is accepted and 25 returns -1.
      if (minDiff < errorThreshold) {
        if (DebugOcr) {
          println("OCR success " + nf(minDiffNum) + " diff:" + nf(totalDiff[minDiffNum]));
        }
        return minDiffNum;
      } else {
        if (DebugOcr) {
          println("OCR fail:");
        }
        return -1;
      }
    }

    /**
     * Returns the matched table index, or -1 when no entry is close enough or the kind is not
     * handled here. Callers accumulate only indexes 0 to 9 as decimal digits.
     */
    static public int ocrNumber(PImage img, OcrKind kind) {
      int result = -1;

      if (kind == OcrKind.EnhLv || kind == OcrKind.EnhNext) {
        result = ocrImage(img, OcrNumberTable, OcrNumberTableWH, 0.80f, 25);
      } else if (kind == OcrKind.InfoLv) {
        result = ocrImage(img, OcrNumber2Table, OcrNumber2TableWH, 0.80f, 15);
      } else if (kind == OcrKind.InfoNext) {
        result = ocrImage(img, OcrNumber3Table, OcrNumber3TableWH, 0.80f, 25);
      } else if (kind == OcrKind.Players) {
        result = ocrImage(img, OcrNumber4Table, OcrNumber4TableWH, 0.80f, 25);
      }

      return result;
    }

    /**
     * True only when the first entry of OcrVTable is the best match with a score under 21; any
     * other outcome counts as no marker.
     */
    static public boolean ocrV(PImage img) {
      int rc = ocrImage(img, OcrVTable, OcrVTableWH, 0.80f, 21);

      if (rc == 0) {
        return true;
      } else {
        return false;
      }
    }


    /**
     * Adds the nextExp still missing at the current level to the table entries for every level
     * strictly between level and maxLevel. For example, maxLevel 20, level 18 and nextExp 40 give
     * table[19]=100 plus 40 = 140. At maxLevel the result is 0.
     */
    static public int calculateExpToMax(int maxLevel, int level, int nextExp) {
      int result = 0;

      if (level != maxLevel) {
        for (int lv = level+1; lv <= maxLevel-1; lv++) {
          result += AccessoryNextExpTable[lv];
        }
        result += nextExp;
      }

      return result;
    }


    /**
     * Total experience gained since level 1: the full steps of all lower levels plus the part of
     * the current step already earned. For example, nowLevel 3 with nextExp 5 gives 10+15 plus
     * (20-5) = 40; at maxLv only the full steps count.
     */
    static public int calculatePiledExp(int nowLevel, int nextExp, int maxLv) {
      int result = 0;

      for (int lv = 1; lv <= nowLevel-1; lv++) {
        result += AccessoryNextExpTable[lv];
      }

      if (nowLevel < maxLv) {
        result += AccessoryNextExpTable[nowLevel] - nextExp;
      }

      return result;
    }


    /**
     * Inverse of calculatePiledExp: it walks the running total until exp falls below it and
     * returns {level, exp still missing}. For example, exp 40 passes totals 10 and 25, stops at 45
     * with level 3, and returns next 5. exp beyond every entry yields level 50 with next clamped
     * to 0.
     */
    static public int[] calculateLvFromExp(int exp) {
      int lv = 1;
      int total = 0;

      for (; lv < AccessoryNextExpTable.length; lv++) {
        total += AccessoryNextExpTable[lv];

        if (exp < total) {
          break;
        }
      }

      int next = total - exp;
      if (next < 0) {
        next = 0;
      }

      return new int[] {lv, next};
    }


    /**
     * Averages each channel over all pixels and packs the results as 0xRRGGBB without alpha. It
     * reads img.pixels directly, so the pixel array must already hold the image.
     */
    static public int averageOfImage(PImage img) {
      int[] c = img.pixels;
      int r = 0;
      int g = 0;
      int b = 0;
      int w = img.width;
      int h = img.height;

      for (int i = 0; i < w * h; i++) {
        r += AbilityTimer.getR(c[i]);
        g += AbilityTimer.getG(c[i]);
        b += AbilityTimer.getB(c[i]);
      }

      r /= (w * h);
      g /= (w * h);
      b /= (w * h);

      return (r << 16) + (g << 8) + b;
    }
  }


  /*** Classes ***/

  class GuiItem {
    int x;
    int y;
    int itemWidth;
    int itemHeight;


    GuiItem(int _x, int _y, int _itemWidth, int _itemHeight) {
      x = _x;
      y = _y;
      itemWidth = _itemWidth;
      itemHeight = _itemHeight;
    }

    GuiItem(int _x, int _y) {
      this(_x, _y, 0, 0);
    }

    GuiItem() {
      this(0, 0, 0, 0);
    }

    public void render() {
      ;
    }

    public void press() {
      ;
    }

    public void wheel(MouseEvent event) {
      ;
    }

    public boolean isOver() {
      // The global pointer is checked against the window bounds first. Processing only updates
      // mouseX/mouseY while the pointer is over the window, so a value left over from before the
      // pointer left cannot report a hit. The bounds are the timer's in timer mode; the checklist's
      // width includes the scouter panel when it is shown.
      int windowX = Glbl.jf.getX();
      int windowY = Glbl.jf.getY();
      int maxX = windowX + (Glbl.isTimerMode() ? Glbl.TimerW : Glbl.W + (Glbl.scouterEnabled ? Scouter.W : 0));
      int maxY = windowY + (Glbl.isTimerMode() ? Glbl.TimerH : Glbl.H);
      boolean rc = false;

      PointerInfo info = MouseInfo.getPointerInfo();
      if (info != null) {
        Point mouse = info.getLocation();

        if (windowX <= mouse.x && mouse.x < maxX && windowY <= mouse.y && mouse.y < maxY) {
          int mx = mouseX;
          int my = mouseY;
          rc = (x <= mx && mx < x + itemWidth && y <= my && my < y + itemHeight);
        }
      }

      // A hit clears bgSelected, so a press that lands on any item does not also start dragging
      // the window.
      if (rc) {
        Glbl.setBgSelected(false);
      }

      return rc;
    }
  }


  /**
   * endTime is an absolute millis() value; render compares it with the current millis() on each
   * frame.
   */
  class TimerDisplay extends GuiItem {
    int endTime = 0;
    static final int W = 70;
    static final int H = 30;


    TimerDisplay(int _x, int _y) {
      super(_x, _y, W, H);
    }

    /**
     * For example, start(25) at millis 10000 sets endTime to 35000. The mode change makes draw()
     * resize the window on the next frame.
     */
    public void start(int seconds) {
      endTime = millis() + (1000 * seconds);
      Glbl.mode = AppMode.Timer;
    }


    public void render() {
      int currentTime = millis();
      int remainTime = endTime - currentTime;

      // Once time runs out the mode returns to checklist and the chime plays. This display belongs
      // to the timer list only, so it is not rendered again and the chime sounds once.
      if (remainTime <= 0) {
        // finished
        Glbl.mode = AppMode.Checklist;
        Glbl.chime.play();

      } else {
        strokeWeight(2);
        stroke(128);
        fill(isOver() ? 64 : 0);
        rect(x, y, W - 1, H - 1);

        String msg = "000.0";
        fill(0, 255, 0);

        // For example, remainTime 12345 ms gives sec 12 and decimal 3, shown as "012.3".
        int sec = remainTime / 1000;
        int decimal = (remainTime / 100) % 10;
        msg = nf(sec, 3) + '.' + str(decimal);

        textFont(Glbl.font24);
        textSize(24);
        text(msg, x+5, y+22);
      }
    }


    /**
     * A press anywhere on the display cancels the countdown and returns to checklist mode.
     */
    public void press() {
      if (isOver()) {
        Glbl.mode = AppMode.Checklist;
      }
    }

  }



  class TimerBar extends GuiItem {
    TimerDisplay td;
    static final int W = 64;
    static final int H = 310;


    TimerBar(int _x, int _y, TimerDisplay _td) {
      super(_x, _y, W, H);
      td = _td;
    }

    public void render() {
      stroke(224);
      strokeWeight(1);
      fill(255);
      triangle(x, y, x, y+H, x+W-1, y+H-1);
      fill(240);
      triangle(x, y, x+W, y, x+W-1, y+H-1);

      if (isOver()) {
        fill(0, 255, 0);
        // The highlight triangle widens by one pixel for every 5 px of mouseY, drawing a wedge
        // down to the pointer.
        triangle(x, y, x, mouseY, x+(mouseY/5), mouseY);
      }
    }

    public int computeSeconds() {
      // 25 s at the top plus 5 s for each full 7 px below it. With y=5 and mouseY 75 this gives 25
      // + (70/7)*5 = 75 s, and at the bottom edge (mouseY 314) it gives 245 s.
      return 25 + (((mouseY-y)/7) * 5);
    }

    public void press() {
      if (isOver()) {
        td.start(computeSeconds());
      }
    }

  }


  /**
   * Has zero size, so it never reports a hit itself. It shows the bar's duration next to the
   * pointer while the bar is hovered.
   */
  class TimerBarLabel extends GuiItem {
    TimerBar tb;


    TimerBarLabel(TimerBar _tb) {
      super();
      tb = _tb;
    }

    public void render() {
      if (tb.isOver()) {
        String msg = str(tb.computeSeconds()) + "sec";
        int y = mouseY;
        // Keeps the text baseline at least 20 px down so the 24 px label is not cut off at the top
        // of the window.
        if (y < 20) {
          y = 20;
        }

        textFont(Glbl.font24);
        textSize(24);
        fill(64);
        // Drawn twice, first dark and offset by 2 px as a shadow, then green on top.
        text(msg, tb.x + 15 + (mouseY / 5) + 2, y + 2);
        fill(0, 255, 0);
        text(msg, tb.x + 15 + (mouseY / 5), y);
      }
    }

  }


  class Checkbox extends GuiItem {
    boolean checked;
    static final int W = 20;
    static final int H = 20;


    Checkbox(int _x, int _y, boolean _checked) {
      super(_x, _y, W, H);
      checked = _checked;
    }

    public void render() {
      stroke(0);
      strokeWeight(1);
      fill(isOver() ? 224 : 255);
      rect(x, y, W-1, H-1);

      if (checked) {
        stroke(255, 0, 0);
        strokeWeight(2);
        line(x+2, y+10, x+10, y+15);
        line(x+10, y+15, x+17, y+3);
      }
    }

    public void press() {
      if (isOver()) {
        checked = !checked;
      }
    }

    public boolean get() {
      return checked;
    }

    public void set() {
      checked = true;
    }

    public void reset() {
      checked = false;
    }
  }


  /**
   * A container with no area of its own: isOver is forced false, so only its checkboxes react to
   * the pointer and clear bgSelected.
   */
  class Mission extends GuiItem {
    String name;
    Checkbox boxes[];


    Mission(int _x, int _y, String _name, int _items, int _value) {
      super();
      name = _name;
      boxes = new Checkbox[_items];
      x = _x;
      y = _y;
      for (int i = 0; i < boxes.length; i++) {
        // Boxes start 110 px to the right of the name and are spaced 25 px apart. The first _value
        // boxes start checked; for example, 3 items with value 2 give checked, checked, unchecked.
        boxes[i] = new Checkbox(x + 110 + (25*i), y, i < _value);
      }
    }

    // override
    public boolean isOver() {
      return false;
    }

    public void render() {
      boolean isCurrent = false;

      for (Checkbox box: boxes) {
        box.render();
        isCurrent = isCurrent || box.isOver();
      }

      textFont(Glbl.font12);
      textSize(12);

      if (isCurrent) {
        fill(128);
        text(name, x, y+15);
        fill(0);
        text(name, x-1, y+15-1);
      } else {
        fill(0);
        text(name, x, y+15);
      }
    }

    /**
     * After each box handles the press, the boxes are put back into a checked prefix: a checked
     * box checks all boxes before it and an unchecked box clears all after it. For example,
     * pressing box 1 of [on,on,on] clears box 1, then box 2, leaving [on,off,off].
     */
    public void press() {
      for (int i = 0; i < boxes.length; i++) {
        boxes[i].press();
        if (boxes[i].get()) {
          for (int j = i-1; j >= 0; j--) {
            boxes[j].set();
          }
        } else {
          for (int j = i+1; j < boxes.length; j++) {
            boxes[j].reset();
          }
        }
      }
    }

    /**
     * Index of the last checked box plus one, which equals the checked count under the prefix
     * rule; 0 when none is checked.
     */
    public int getValue() {
      int i = boxes.length-1;
      for (; i >= 0 && !boxes[i].get(); i--);
      return i+1;
    }

  }


  /**
   * An integer held within [lowerLimit, upperLimit] and drawn red once it exceeds threshold. Its
   * plus and minus buttons belong to no item list, so only this box renders them and tests them
   * for hits.
   */
  class Valuebox extends GuiItem {
    static final int W = 30;
    static final int H = 20;
    int value;
    int lowerLimit;
    int threshold;
    int upperLimit;
    LabeledButton plusB;
    LabeledButton minusB;


    Valuebox(int _x, int _y, int _lowerLimit, int _threshold, int _upperLimit) {
      super(_x, _y, W, H);
      value = _lowerLimit;
      lowerLimit = _lowerLimit;
      threshold = _threshold;
      upperLimit = _upperLimit;
      plusB = new LabeledButton(_x + W, _y, "+", this);
      minusB = new LabeledButton(_x + W + LabeledButton.W, _y, "-", this);
    }

    public void render() {
      plusB.render();
      minusB.render();
      stroke(0);
      strokeWeight(1);
      fill(isOver() ? 224 : 255);
      rect(x, y, W-1, H-1);

      textFont(Glbl.font24);
      textSize(16);

      // For example, when a linked rarity sets the threshold to 30, a level of 31 or more shows in
      // red.
      if (value > threshold) {
        fill(255, 0, 0);
      } else {
        fill(0);
      }

      text(nfspc(value, 2), x+6, y+16);
    }

    public void press() {
      if (plusB.isOver()) {
        up();
      } else if (minusB.isOver()) {
        down();
      }
    }

    public void up() {
      value++;
      if (value > upperLimit) {
        value = upperLimit;
      }
    }

    public void down() {
      value--;
      if (value < lowerLimit) {
        value = lowerLimit;
      }
    }

    public void wheel(MouseEvent event) {
      if (isOver() || plusB.isOver() || minusB.isOver()) {
        float count = event.getCount();
        // A negative wheel count (scrolling up) increments and a positive count decrements; both
        // are clamped by up() and down().
        if (count < 0) {
          up();
        } else if (count > 0) {
          down();
        }
      }
    }

    public void setValue(int _value) {
      value = _value;
    }

    public int getValue() {
      return value;
    }

    public void setThreshold(int _threshold) {
      threshold = _threshold;
    }

  }


  class StrValuebox extends GuiItem {
    static final int W = 40;
    static final int H = 20;
    String strs[];
    int value;
    int limit;
    Valuebox vbox;
    int[] thresholds;


    StrValuebox(int _x, int _y, String[] _strs, int _value) {
      super(_x, _y, W, H);
      strs = _strs;
      value = _value;
      limit = _strs.length - 1;
      vbox = null;
    }

    /**
     * Links a choice to a Valuebox: each choice sets that box's threshold from thresholds[value],
     * so thresholds needs at least one entry per string.
     */
    StrValuebox(int _x, int _y, String[] _strs, int _value, Valuebox _vbox, int[] _thresholds) {
      super(_x, _y, W, H);
      strs = _strs;
      value = _value;
      limit = _strs.length - 1;
      vbox = _vbox;
      thresholds = _thresholds;
      vbox.setThreshold(thresholds[value]);
    }

    public void render() {
      stroke(0);
      strokeWeight(1);
      fill(isOver() ? 224 : 255);
      rect(x, y, W-1, H-1);

      textFont(Glbl.font24);
      textSize(16);
      fill(0);
      text(strs[value], x+6, y+16);
    }

    /**
     * Wraps around: from the last choice, up() returns to 0. For example, rarity "SSR" (3) goes to
     * "N" (0).
     */
    public void up() {
      value++;
      if (value > limit) {
        value = 0;
      }
      if (vbox != null) {
        vbox.setThreshold(thresholds[value]);
      }
    }

    public void down() {
      value--;
      if (value < 0) {
        value = limit;
      }
      if (vbox != null) {
        vbox.setThreshold(thresholds[value]);
      }
    }

    public void press() {
      if (isOver()) {
        // Left click steps forward and right click steps back; other buttons do nothing.
        if (AbilityTimer.this.mouseButton == LEFT) {
          up();
        } else if (AbilityTimer.this.mouseButton == RIGHT) {
          down();
        }
      }
    }

    public void wheel(MouseEvent event) {
      if (isOver()) {
        float count = event.getCount();
          if (count < 0) {
            up();
          } else if (count > 0) {
            down();
          }
      }
    }

    public void setValue(int _value) {
      value = _value;
    }

    public int getValue() {
      return value;
    }

  }


  /**
   * Only draws itself; presses on it are handled by the owning Valuebox through isOver.
   */
  class LabeledButton extends GuiItem {
    static final int W = 20;
    static final int H = 20;
    String label;
    Valuebox box;


    LabeledButton(int _x, int _y, String _label, Valuebox _box) {
      super(_x, _y, W, H);
      label = _label;
      box = _box;
    }

    public void render() {
      stroke(64);
      strokeWeight(1);
      fill(isOver() ? 180 : 200);
      rect(x, y, W-1, H-1);

      textFont(Glbl.font24);
      textSize(24);
      fill(0);
      text(label, x+4, y+16);
    }

  }


  /**
   * One row describing a kind of accessory used as bait: element match, rarity, level and count,
   * with the row's experience total drawn at its right.
   */
  class AcceRow extends GuiItem {
    StrValuebox elemBox;
    StrValuebox rareBox;
    Valuebox lvBox;
    Valuebox numBox;
    ArrayList<GuiItem> gitems;
    final int delta_y = 29;


    AcceRow(int _x, int _y, int _initialElem, int _initialRare) {
      super();
      x = _x;
      y = _y;

      String elem[] = {"Same", "Diff"};
      String rare[] = {"N", "R", "SR", "SSR"};
      int lvThresholds[] = {20, 30, 40, 50};

      elemBox  = new StrValuebox(x+  0, y, elem, _initialElem);
      // Level runs from 1 to 50 and starts at 1; the threshold of 99 is replaced at once when the
      // rarity box below is built with the link.
      lvBox    = new Valuebox(   x+ 90, y, 1, 99, 50);
      rareBox  = new StrValuebox(x+ 45, y, rare, _initialRare, lvBox, lvThresholds);
      // Count runs from 0 to 99, starts at 0 and turns red above 20.
      numBox   = new Valuebox(   x+170, y, 0, 20, 99);

      gitems = new ArrayList<GuiItem>();
      gitems.add(elemBox);
      gitems.add(rareBox);
      gitems.add(lvBox);
      gitems.add(numBox);
    }

    public boolean isCurrent() {
      for (GuiItem gitem: gitems) {
        if (gitem.isOver()) {
          return true;
        }
      }

      return false;
    }

    public void render() {
      for (GuiItem gitem: gitems) {
        gitem.render();
      }

      textFont(Glbl.font24);
      textSize(16);
      fill(0);
      text(nfspc(getExp(), 5), x+245, y+16);
    }

    public void press() {
      for (GuiItem gitem: gitems) {
        gitem.press();
      }
    }

    public void wheel(MouseEvent event) {
      for (GuiItem gitem: gitems) {
        gitem.wheel(event);
      }
    }

    public int getItems() {
      return numBox.getValue();
    }

    public int getExp() {
      // Base value by rarity: 400 shifted right by 3, 2, 1 or 0 gives 50, 100, 200 and 400 for N,
      // R, SR and SSR.
      int exp = 400 >> (3 - rareBox.getValue());
      exp += AccessoryBaitExpTable[lvBox.getValue()];
      if (elemBox.getValue() == 0) {
        // A same-element bait adds half again, rounded up. For example, SR at level 10 gives
        // 200+18 = 218, then +109 = 327, and a count of 2 makes 654.
        exp += (exp+1)>>1;
      }
      exp *= numBox.getValue();
      return exp;
    }

  }


  /**
   * Eight bait rows, same element first and then different element, each going from SSR down to N,
   * plus a button that resets them all.
   */
  class AcceTotal {
    final int initialElem[] = {0,0,0,0,1,1,1,1};
    final int initialRare[] = {3,2,1,0,3,2,1,0};
    AcceRow[] ar = new AcceRow[initialElem.length];
    AllClearButton ac;


    AcceTotal() {
      ac = new AllClearButton(480, 275);
      allClear();
    }

    /**
     * Replaces every row with a new one, so all entered levels and counts go back to their
     * starting values.
     */
    public void allClear() {
      for (int i = 0; i < initialElem.length; i++) {
        ar[i] = new AcceRow(470, 102 + (21*i), initialElem[i], initialRare[i]);
      }
    }

    /**
     * Shows the target accessory's stats and two predictions from the bait total: a normal result
     * and one with double experience. It also sums bait counts and experience over all rows.
     */
    public void render(AcceConstant acce, int level, int nextExp) {
      int expToMax = Glbl.calculateExpToMax(acce.maxLv, level, nextExp);
      int piledExp = Glbl.calculatePiledExp(level, nextExp, acce.maxLv);

      textFont(Glbl.font24);
      textSize(16);
      fill(0);
      text(acce.str, 470, 20);
      text("Lv   " + nfspc(level, 3), 470, 35);
      text("NEXT " + nfspc(nextExp, 3), 470, 50);
      text("to  Lv" + nf(acce.maxLv) + ": " + (expToMax > 0 ? nfspc(expToMax,5) + "exp" : "-"), 470, 65);

      // The target's own value as bait always includes the same-element bonus. For example, SSR at
      // level 1 gives 400+0 = 400, then +200 = 600.
      int exp = acce.exp;
      exp += AbilityTimer.AccessoryBaitExpTable[level];
      exp += (exp+1)>>1;
      text("as a bait: " + nfspc(exp,4) + "exp", 470, 80);

      textFont(Glbl.font12);
      textSize(12);
      text("Elem    Rare    Lv                Items", 475, 97);

      int items = 0;
      int total = 0;

      for (AcceRow ar: this.ar) {
        ar.render();
        items += ar.getItems();
        total += ar.getExp();
      }

      ac.render();

      if (total > 0) {
        stroke(0, 255, 0);
        strokeWeight(2);
        fill(224);
        triangle(617, 38, 635, 50, 617, 62);

        // The upper prediction feeds double the bait total. For example, piledExp 40 and total 30
        // give 100, which calculateLvFromExp turns into level 6 with 35 to go; the lower
        // prediction uses 70, giving level 5 with 30 to go.
        int[] enhanced = Glbl.calculateLvFromExp(piledExp + (total * 2));
        int enhancedLv   = enhanced[0];
        int enhancedNext = enhanced[1];
        // Predictions are capped at the accessory's max level, where NEXT shows 0.
        if (enhancedLv >= acce.maxLv) {
          enhancedLv = acce.maxLv;
          enhancedNext = 0;
        }

        fill(96);
        textFont(Glbl.font24);
        textSize(16);
        text("  Super Lv   " + nfspc(enhancedLv, 3), 640, 20);
        textSize(14);
        text("NEXT " + nfspc(enhancedNext, 4), 705, 35);

        enhanced = Glbl.calculateLvFromExp(piledExp + total);
        enhancedLv   = enhanced[0];
        enhancedNext = enhanced[1];
        if (enhancedLv >= acce.maxLv) {
          enhancedLv = acce.maxLv;
          enhancedNext = 0;
        }

        fill(0);
        textSize(16);
        text("Success Lv   ", 640, 50);
        // The level number turns green when the normal prediction reaches the max level.
        fill(0, (enhancedLv == acce.maxLv) ? 255 : 0, 0);
        text("             " + nfspc(enhancedLv, 3), 640, 50);
        textSize(14);
        fill(0);
        text("NEXT " + nfspc(enhancedNext, 4), 705, 65);

        exp = acce.exp;
        exp += AbilityTimer.AccessoryBaitExpTable[enhancedLv];
        exp += (exp+1)>>1;
        textSize(16);
        text("as a bait: " + nfspc(exp,4) + "exp", 648, 80);
      }

      textFont(Glbl.font12);
      textSize(12);
      fill(0);
      text("Total", 594, 286);
      textFont(Glbl.font24);
      textSize(16);
      // The item count turns red above 20, and the experience total turns green once it covers the
      // experience still needed to reach the max level.
      fill((items > 20) ? 255 : 0, 0, 0);
      text(nfspc(items, 2), 645, 286);
      fill(0, (total >= expToMax) ? 255: 0, 0);
      text(nfspc(total, 5), 715, 286);
    }

    public void press() {
      for (AcceRow ar: this.ar) {
        ar.press();
      }

      // Checked after the rows have handled the press, so a press on the button rebuilds rows that
      // were just updated.
      if (ac.isOver()) {
        allClear();
      }
    }

    public void wheel(MouseEvent event) {
      for (AcceRow ar: this.ar) {
        ar.wheel(event);
      }
    }

  }


  class CloseButton extends GuiItem {
    static final int W = 20;
    static final int H = 20;


    CloseButton(int _x, int _y) {
      super(_x, _y, W, H);
    }

    public void render() {
      noStroke();
      fill(isOver() ? 255 : 224);
      rect(x, y, W-1, H-1);
      stroke(isOver() ? 0 : 64);
      strokeWeight(2);
      line(x+3, y+3, x+16, y+16);
      line(x+3, y+16, x+16, y+3);
    }

    public void press() {
      if (isOver()) {
        // Calls the sketch's overridden exit(), so closing with this button saves mission progress
        // first.
        exit();
      }
    }

  }


  class MinimizeButton extends GuiItem {
    static final int W = 20;
    static final int H = 20;


    MinimizeButton(int _x, int _y) {
      super(_x, _y, W, H);
    }

    public void render() {
      noStroke();
      fill(isOver() ? 255 : 224);
      rect(x, y, W-1, H-1);
      stroke(isOver() ? 0 : 64);
      strokeWeight(2);
      line(x+3, y+12, x+16, y+12);
    }

    public void press() {
      if (isOver()) {
        // ORs ICONIFIED into the current state so other state bits such as maximized are kept.
        Glbl.jf.setExtendedState(Glbl.jf.getExtendedState() | Frame.ICONIFIED);
      }
    }

  }


  /**
   * Sits in the bottom-right corner, at (157, 299) for the 240×320 layout. It colours itself when
   * the current time in its zone is within a scheduled 30-minute slot.
   */
  class WallClock extends GuiItem {
    ZoneId zid;
    int[] gemTimeTable;
    static final int W = 82;
    static final int H = 20;


    WallClock(ZoneId _zid) {
      super(Glbl.W - (W+1), Glbl.H - (H+1), W, H);
      zid = _zid;

      gemTimeTable = new int[DmmGemTimeTable.length];

      float[] tbl = DmmGemTimeTable;
      // Only the Los Angeles zone selects the second table; any other zone uses the first.
      if (zid.equals(ZoneId.of("America/Los_Angeles"))) {
        tbl = NutakuGemTimeTable;
      }

      for (int i = 0; i < DmmGemTimeTable.length; i++) {
        // Slots are stored in hundredths of an hour, so 12.5 becomes 1250 for 12:30. Entries of
        // -1.0 become -100, which can never match because the current time is never negative.
        gemTimeTable[i] = (int)(tbl[i] * 100);
      }
    }

    public void render() {
      Instant currentTime = Instant.now();
      ZonedDateTime zoneTime = currentTime.atZone(zid);
      int w = zoneTime.getDayOfWeek().getValue();
      int hour = zoneTime.getHour();
      int minute = zoneTime.getMinute();

      // 100-fold for avoiding extra float, & fraction of an hour
      boolean isGemTime = false;
      int nowHour = (hour * 100) + ((minute * 100 / 60));
      Glbl.isLastOneMinute = false;

      // Three slots per weekday, Monday first, because getValue() runs from 1 for Monday to 7 for
      // Sunday. Each slot covers 50 hundredths, that is 30 minutes; a 12:00 slot covers 1200 to
      // 1249, which is 12:00 to 12:29.
      for (int i = 0; i < 3; i++) {
        int gemHour = gemTimeTable[(w-1) * 3 + i];
        if (gemHour <= nowHour && nowHour < gemHour + 50) {
          isGemTime = true;
          // Minutes 29 and 59 are the last minute of a 30-minute slot that starts on the hour or
          // the half hour.
          if (minute == 29 || minute == 59) {
            Glbl.isLastOneMinute = true;
          }
          break;
        }
      }

      // Hovering shows the system's local time, while the colour still follows the slot check done
      // in the clock's own zone.
      if (isOver()) {
        zoneTime = currentTime.atZone(ZoneId.systemDefault());
        hour = zoneTime.getHour();
        minute = zoneTime.getMinute();
      }

      strokeWeight(2);
      stroke(128);
      if (isGemTime) {
        fill(255, 255, 0);
      } else {
        fill(0);
      }
      rect(x, y, W - 1, H - 1);

      if (isGemTime) {
        fill(0);
      } else {
        fill(0, 255, 0);
      }

      textFont(Glbl.font24);
      textSize(12);
      String dow = zoneTime.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
      int day = zoneTime.getDayOfMonth();

      String msg = dow;
      // In a slot's last minute the day is dropped to make room for seconds; draw() redraws each
      // second while this flag is set.
      if (!Glbl.isLastOneMinute) {
        msg += " " + ((day < 10) ? " " : "") + str(day);
        msg += " " + nf(hour, 2) + ":" + nf(minute, 2);

        text(msg, x+4, y+14);
      } else {
        int second = zoneTime.getSecond();
        msg += " " + nf(hour, 2) + ":" + nf(minute, 2) + ":" + nf(second, 2);

        text(msg, x+4, y+14);
      }

      // Hovering draws the weekly slot table; otherwise the zone name is printed right-aligned
      // just left of the clock.
      if (isOver()) {
        putGemQuestTable(currentTime);
      } else {
        textFont(Glbl.font12);
        textSize(12);
        fill(0);
        textAlign(RIGHT);
        text(zid.toString(), x-2, 312);
        textAlign(LEFT);
      }
    }

    public void press() {
      ;
    }


    /**
     * Converts the week's slots into the system zone and lists them by local weekday. The start is
     * rounded up to the next quarter hour, for example 12:07 becomes 12:15, so that stepping in
     * 15-minute steps lands exactly on slot times.
     */
    public void putGemQuestTable(Instant currentTime) {
      ZonedDateTime zoneTime = currentTime.atZone(zid);
      int m = zoneTime.getMinute();
      if ((m % 15) > 0) {
        zoneTime = zoneTime.plusMinutes(15 - (m % 15));
      }

      stroke(128);
      strokeWeight(1);
      fill(0);
      rect(6, 86, 231, 201);
      fill(255);
      rect(5, 85, 230, 200);

      int msgY = 100;
      boolean first = true;
      // Seven local weekdays with four slots each; Integer.MAX_VALUE marks an empty slot and sorts
      // after any real time.
      int[] localGemTimeTable = new int[28];

      for (int i = 0; i < 28; i++) {
        localGemTimeTable[i] = Integer.MAX_VALUE;
      }

      // scan one week ahead in 15-minute steps
      for (int i = 0; i < 7*24*4; i++) {
        int w = zoneTime.getDayOfWeek().getValue();
        int hour = zoneTime.getHour();
        int minute = zoneTime.getMinute();

        // 100-fold for avoiding extra float, & fraction of an hour
        int nowHour = (hour * 100) + ((minute * 100 / 60));

        for (int j = 0; j < 3; j++) {
          int gemHour = gemTimeTable[(w-1) * 3 + j];
          // At quarter-hour steps the minutes map to 0, 25, 50 and 75 hundredths, so a slot stored
          // as 1250 matches at 12:30 exactly.
          if (gemHour == nowHour) {
            Instant t = Instant.from(zoneTime);
            ZonedDateTime local = t.atZone(ZoneId.systemDefault());
            int lw = local.getDayOfWeek().getValue();
            int lh = local.getHour();
            int lm = local.getMinute();
            int found = (lh * 100) + ((lm * 100 / 60));
            if (first) {
              // The first slot found is the next upcoming one and gets +1, for example 1900
              // becomes 1901. Normal values end in 0 or 5, so a last digit of 1 marks only this
              // one.
              found++;
              first = false;
            }

            // make sorted table
            int[] part = new int[5];
            part[0] = found;
            int index = (lw-1) * 4;
            part[1] = localGemTimeTable[index + 0];
            part[2] = localGemTimeTable[index + 1];
            part[3] = localGemTimeTable[index + 2];
            part[4] = localGemTimeTable[index + 3];
            Arrays.sort(part);
            System.arraycopy(part, 0, localGemTimeTable, index, 4);
          }
        }

        zoneTime = zoneTime.plusMinutes(15);
      }

      textFont(Glbl.font12);
      textSize(12);
      fill(0);
      text("Gem Quest on your Timezone", 10, msgY);
      msgY += 30;

      for (int w = 1; w <= 7; w++) {
        String msg = DayOfWeek.of(w).getDisplayName(TextStyle.SHORT, Locale.US);
        msg += " ";

        for (int i = 0; i < 4; i++) {
          int index = (w-1) * 4 + i;
          int value = localGemTimeTable[index];

          if (value == Integer.MAX_VALUE) {
            ;
          } else {
            int lh = value / 100;
            // Converts hundredths back to minutes; for example 1250 gives 12:30, and 1901 gives
            // 19:00 because the +1 rounds away.
            int lm = (value % 100) * 60 / 100;
            if ((value % 10) == 1) {
              msg += '>' + nf(lh, 2) + ':' + nf(lm, 2) + '<';  // mark the next upcoming one
            } else {
              msg += ' ' + nf(lh, 2) + ':' + nf(lm, 2) + ' ';
            }
          }
        }

        textFont(Glbl.font24);
        textSize(12);
        fill(0);
        text(msg, 15, msgY);
        msgY += 20;
      }

      textFont(Glbl.font12);
      textSize(12);
      fill(0);
      ZoneId localzone = ZoneId.systemDefault();
      // Labels the popup with the system zone and draws a short line from the label to the clock.
      text(localzone.toString(), x-55, y-20);

      stroke(0);
      strokeWeight(2);
      line(x-10, y-15, x, y-3);
    }

  }


  /**
   * For one HP bar slot: where the level marker patch sits and where the bar row starts inside
   * windowImg, plus the bar's length in pixels.
   */
  class OcrPosition {
    int lvX;
    int lvY;
    int hpX;
    int hpY;
    int hpPix;


    OcrPosition(int _lvX, int _lvY, int _hpX, int _hpY, int _hpPix) {
      lvX  = _lvX;
      lvY  = _lvY;
      hpX  = _hpX;
      hpY  = _hpY;
      hpPix = _hpPix;
    }

  }


  /**
   * For one rarity: its label, max level, reference icon colour and base bait experience.
   */
  class AcceConstant {
    String str;
    int maxLv;
    int r;
    int g;
    int b;
    int exp;


    AcceConstant(String _str, int _maxLv, int _r, int _g, int _b, int _exp) {
      str = _str;
      maxLv = _maxLv;
      r = _r;
      g = _g;
      b = _b;
      exp = _exp;
    }

  }


  /**
   * For one screen layout: the patch to cut from windowImg, and offsets inside that patch for the
   * rarity icon, the level digits (with between pixels between them) and the next-experience
   * digits.
   */
  class AccePosition {
    int offsetX;
    int offsetY;
    int w;
    int h;

    int rarelityX;
    int rarelityY;

    int levelX;
    int levelY;
    int between;

    int nextX;
    int nextY;

    AccePosition (int _offsetX, int _offsetY
    , int _w, int _h
    , int _rarelityX, int _rarelityY
    , int _levelX, int _levelY, int _between
    , int _nextX, int _nextY) {
      offsetX = _offsetX;
      offsetY = _offsetY;
      w       = _w;
      h       = _h;

      rarelityX = _rarelityX;
      rarelityY = _rarelityY;

      levelX  = _levelX;
      levelY  = _levelY;
      between = _between;

      nextX   = _nextX;
      nextY   = _nextY;
    }

  }


  /**
   * Captures the screen, finds a marker pattern, and cuts a fixed-size region next to it. On each
   * render it first tries to read HP bars and, when that finds nothing, tries to read an accessory
   * screen.
   */
  class Scouter {
    static final int W = 600;
    Robot bot;
    Rectangle area;
    PImage fullImg;
    PImage windowImg;
    WritableRaster wr;
    PImage hpImg;
    /**
     * Number of further renders that keep showing the last HP image after the level markers
     * disappear.
     */
    int hpDisplayHysteresis;
    String name;
    String ver;
    AcceTotal accetotal;
    /**
     * True only when the latest render showed the accessory table; press and wheel forward to the
     * table only then.
     */
    boolean acceFound;
    boolean isKamihimeWindowFound;
    /**
     * Participant count from the last successful read; used to sound the chime once when the count
     * crosses the threshold.
     */
    int prevPlayers;
    Valuebox playersBox;
    boolean playersBoxVisible;

    /**
     * The first slot's bar is 358 px long and the others 177 px; percentages are computed against
     * these lengths.
     */
    final OcrPosition[] ocrpos = {
//     lvX,lvY, hpX,hpY, hpPix
       (new OcrPosition(215, 16, 205, 32, 358)),
       (new OcrPosition(165, 31, 155, 47, 177)),
       (new OcrPosition(466, 31, 455, 47, 177)),
       (new OcrPosition(291, 16, 280, 32, 177)),
       (new OcrPosition(116, 66, 105, 82, 177)),
       (new OcrPosition(466, 66, 455, 82, 177))
    };

    // offsetX, offsetY, w, h, rarelityX, rarelityY, levelX, levelY, between, nextX, nextY
    final AccePosition[] accepos = {
       (new AccePosition(687, 103, 220, 349, 152, 135, 196,   3, 2, 111, 301))  // view :0
      ,(new AccePosition(264,  15, 355, 300,  41,  11,  49, 280, 3, 301, 284))  // view :1
    };

    /**
     * Checked in order for a colour match within ±10 on each channel; the first entry is also the
     * fallback when none matches.
     */
    final AcceConstant[] acceconst = {
      (new AcceConstant("SSR", 50, 183, 131,  75, 400)),
      (new AcceConstant("SR",  40, 117, 133, 148, 200)),
      (new AcceConstant("R",   30, 152,  82,  51, 100)),
      (new AcceConstant("N",   20, 132, 117, 103,  50))
    };

    int[] hppos;
    int[] hp;


    Scouter(String _name, String _ver) {
      name = _name;
      ver = _ver;
      isKamihimeWindowFound = false;
      accetotal = new AcceTotal();
      prevPlayers = 0;
      // Threshold for the participant chime, from 0 to 99 and starting at 0; it turns red above
      // 30.
      playersBox = new Valuebox(199+128, 132, 0, 99, 30);
      playersBoxVisible = false;
    }

    /**
     * Resets the HP arrays and creates the Robot with a capture area of the default screen size
     * starting at (0,0). It returns false when the Robot cannot be created, and the drawer then
     * stays closed.
     */
    public boolean initialize() {
      boolean result = false;
      hpDisplayHysteresis = 0;
      hppos = new int[ocrpos.length];
      hp = new int[ocrpos.length];

      try {
        bot = new Robot();
        area = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
        result = true;
      } catch (AWTException e) {
        ; // result stays false
      }

      return result;
    }


    public void findKamihimeWindow() {
      isKamihimeWindowFound = false;

      // On the first capture fullImg's own pixel array is wrapped in a writable raster. Later
      // captures copy straight into that raster, and so into fullImg.pixels, instead of building a
      // new PImage each time.
      BufferedImage bimg = bot.createScreenCapture(area);
      if(fullImg == null) {
        fullImg = new PImage(bimg);
        DataBufferInt dbi = new DataBufferInt(fullImg.pixels, fullImg.pixels.length);
        wr = Raster.createWritableRaster(bimg.getSampleModel(), dbi, new Point(0,0));

        fullImg.loadPixels();
      } else {
        bimg.copyData(wr);
        fullImg.updatePixels();
      }

      int maxX = fullImg.width - 1;
      // Eight pixels are sampled downward from each start point, so the last 7 rows cannot start a
      // match.
      int maxY = fullImg.height - 8;
      int px = 0;
      int py = 0;

      // look for a vertical dark/bright marker pattern in the green channel
      for( px = 0; px <= maxX; px++) {
        for( py = 0; py <= maxY; py++) {
          int g[] = new int[8];

          for (int i = 0; i < 8; i++) {
            int c = fullImg.pixels[fullImg.width * (py + i) + px];
            g[i] = getG(c);

            // Stops sampling after the first pixel when it cannot start the pattern, which skips
            // most positions quickly.
            if (i == 0
            && ( g[0] >= 40
              || g[0] == 0)) {
              break;
            }
          }

          // The expected vertical run in the green channel: a dark but not black pixel, then
          // bright, dark, bright, dark, bright, bright, dark.
          if (g[0] < 40
          && g[0] != 0
          && g[1] > 200
          && g[2] < 40
          && g[3] > 200
          && g[4] < 40
          && g[5] > 200
          && g[6] > 200
          && g[7] < 40) {
            // Columns are scanned left to right, so the leftmost match wins. The 960×640 region is
            // cut at a fixed offset from it and all later OCR positions are relative to that
            // region.
            windowImg = fullImg.get(px-142, py+8, 960, 640);
            isKamihimeWindowFound = true;

            return;
          }
        }
      }
    }


    /**
     * Returns false only when no level marker was read and the hold-over count has run out;
     * render() then tries the accessory screen instead.
     */
    public boolean searchHpBar() {
      // search lv
      int lvCount = 0;
      boolean[] found = new boolean[ocrpos.length];

      for (int i = 0; i < ocrpos.length; i++) {
        PImage lvImg = windowImg.get( ocrpos[i].lvX
                                    , ocrpos[i].lvY
                                    , OcrVTableWH[0]
                                    , OcrVTableWH[1] );

        boolean rc = Glbl.ocrV(lvImg);
        if (Glbl.DebugOcr) {
          image(lvImg, 640 + (OcrVTableWH[0] * 2 * i), 120);
        }
        if (rc) {
          found[i] = true;
          lvCount++;
            if (i == 0) {
              // the first position takes precedence over the others
              break;
            }
        }
      }

      // analyze hp
      if (lvCount > 0) {
        // HP values are cleared only when some marker was read; otherwise the previous values stay
        // and are drawn again over the held image.
        for (int i = 0; i < hp.length; i++) {
          hp[i] = 0;
        }
      }

      for (int i = 0; i < ocrpos.length; i++) {
        if (found[i] == false) {
          continue;
        }

        // Walks the bar from its right end leftward and stops at the first strongly red pixel; its
        // position gives the percentage. For example, x 88 on a 177 px bar gives ceil(8800/176) =
        // 50. A result of 0 is not drawn.
        for (int x = ocrpos[i].hpPix-1; x >= 0; x--) {
          int c = windowImg.pixels[(windowImg.width * ocrpos[i].hpY) + ocrpos[i].hpX + x];
          int r = getR(c);
          int g = getG(c);
          int b = getB(c);

          if (r > 240 && g < 40 && b < 90) {
            hp[i] = (int)Math.ceil((x * 100) / (ocrpos[i].hpPix - 1.0));
            hppos[i] = x;
            if (Glbl.DebugHp) {
              println("hp:" + hp[i] + " x:" + x);
            }
            break;
          }
        }
      }

      // draw hp
      if (lvCount > 0) {
        // The hold-over counts renders, not time: the last image stays for 5 renders after the
        // markers disappear.
        hpDisplayHysteresis = 5;  // frames
        // A grayscale copy of a 600×116 area starting at (48,10) is drawn to the right of the 240
        // px checklist; the overlay below subtracts the same 48 and 10.
        hpImg = windowImg.get(48, 10, 600, 116);

        hpImg.filter(GRAY);

        image(hpImg, Glbl.W, 0);

      } else if (hpDisplayHysteresis <= 0) {
        return false;
      } else {
        hpDisplayHysteresis--;
        image(hpImg, Glbl.W, 0);
      }

      // draw animated hpbar
      for (int i = 0; i < ocrpos.length; i++) {
        if (hp[i] > 0) {
          strokeWeight(1);
          int orgX = Glbl.W + ocrpos[i].hpX - 48;
          int orgY = ocrpos[i].hpY - 10;
          int hpPix = ocrpos[i].hpPix;

          if (Glbl.DebugHp) {
            stroke(255, 0, 0);
            line(orgX, orgY, orgX + hpPix - 1, orgY);
          }

          stroke(0, 255, 0);
          line(orgX + hppos[i], orgY, orgX + hppos[i], orgY + 12); // pos, top, pos, bottom
          // Tick marks at both ends of the bar, at its middle and at 30% of its length, joined by
          // a horizontal line.
          line(orgX,            orgY + 4, orgX,            orgY + 9);
          line(orgX,            orgY + 6, orgX + hpPix-1,  orgY + 6);
          line(orgX + hpPix-1,  orgY + 4, orgX + hpPix-1,  orgY + 9);
          line(orgX + hpPix/2,  orgY + 4, orgX + hpPix/2,  orgY + 9);
          line(orgX + hpPix*0.3f,orgY + 4, orgX + hpPix*0.3f,orgY + 9);

          // percent number
          textFont(Glbl.font12);
          textSize(12);
          fill(0);

          // Drawn twice, first dark and offset by 1 px as a shadow, then green.
          text(nf(hp[i]) + '%', orgX + hpPix-25+1, orgY+3);
          fill(0, 255, 0);

          text(nf(hp[i]) + '%', orgX + hpPix-25+0, orgY+2);
        }
      }

      // search players
      int players = 0;
      playersBoxVisible = false;

      // Reads up to two digit patches 10 px apart and stops at the first failed read. Matches of
      // index 10 or above are skipped. For example, reading 1 and then 5 gives 15.
      for (int i = 0; i < 2; i++) {
        PImage playersImg = windowImg.get(723 + (OcrNumber4TableWH[0]+1)*i, 10, OcrNumber4TableWH[0], OcrNumber4TableWH[1]);
        if (Glbl.DebugOcr) {
          image(playersImg, 290 + (10 * i), 200);
        }
        int num = Glbl.ocrNumber(playersImg, OcrKind.Players);
        if (num < 0) {
          break;
        }
        if(num < 10) {
          players = (players * 10) + num;
        }
      }

      // draw players
      if (players > 0) {
        playersBoxVisible = true;
        textFont(Glbl.font12);
        textSize(12);
        fill(0);
        text("Bells when", 260, 150);
        text("or more participants joined.", 405, 150);
        playersBox.render();
        if (Glbl.DebugOcr) {
          println("players : " + players);
        }
        int threshold = playersBox.getValue();
        // The chime plays only when the count reaches the threshold from below. With threshold 30,
        // going from 28 to 30 plays it, and going from 30 to 31 on the next read does not.
        // prevPlayers changes only when a count above 0 is read.
        if (players >= threshold) {
          if (threshold > prevPlayers) {
            Glbl.joined.play();
          }
        }
        prevPlayers = players;
      }

      return true;
    }


    /**
     * Tries each layout in turn: it reads up to two level digits and four next-experience digits,
     * and it picks the rarity from the icon's average colour. A layout is accepted when the level
     * equals that rarity's max, or when both level and next are nonzero. It returns false when no
     * layout is accepted.
     */
    public boolean searchAccessory() {
      AccePosition apos = null;
      PImage acImg = null;
      int level = 0;
      int nextExp = 0;
      AcceConstant acce = null;
      PImage iconImg = null;
      int r = 0;
      int g = 0;
      int b = 0;

      int view = 0;
      for (; view < accepos.length; view++) {
        apos = accepos[view];
        acImg = windowImg.get(apos.offsetX, apos.offsetY, apos.w, apos.h);  // x,y,w,h

        // level
        {
          OcrKind kind = (view == 0) ? OcrKind.EnhLv : OcrKind.InfoLv;

          int w = (view == 0) ? OcrNumberTableWH[0] : OcrNumber2TableWH[0];
          int h = (view == 0) ? OcrNumberTableWH[1] : OcrNumber2TableWH[1];

          level = 0;
          for (int i = 0; i < 2; i++) {
            PImage numImg = acImg.get(apos.levelX + i*(w+apos.between), apos.levelY, w, h);

            if (Glbl.DebugOcr) {
              image(numImg, 640 + (i * (w+2 + apos.between)), 135 + (15 * view));
            }

            int num = Glbl.ocrNumber(numImg, kind);
            if (num < 0) {
              break;
            }
            if (num < 10) {
              level = (level * 10) + num;
            }
          }

          // In layout 0, when the two-digit read gives nothing, a single digit is tried at its own
          // fixed position.
          if (view == 0 && level == 0) {
            PImage numImg = acImg.get(201, 3, w, h);

            if (Glbl.DebugOcr) {
              image(numImg, 640 + (2 * (w+2 + apos.between)), 135);
            }

            int num = Glbl.ocrNumber(numImg, kind);
            if (num >= 0 && num < 10) {
              level = num;
            }
          }
        }


        // next
        {
          OcrKind kind = (view == 0) ? OcrKind.EnhNext : OcrKind.InfoNext;

          int w = (view == 0) ? OcrNumberTableWH[0] : OcrNumber3TableWH[0];
          int h = (view == 0) ? OcrNumberTableWH[1] : OcrNumber3TableWH[1];

          nextExp = 0;
          for (int i = 0; i < 4; i++) {
            PImage numImg = acImg.get(apos.nextX + i*(w+2), apos.nextY, w, h);

            if (Glbl.DebugOcr) {
              image(numImg, 640 + (i * (w+4)), 170);
            }

            int num = Glbl.ocrNumber(numImg, kind);
            if (num < 0) {
              break;
            }
            if (num < 10) {
              nextExp = (nextExp * 10) + num;
            }
          }
        }


        // check rarelity color
        acce = acceconst[0];
        iconImg = acImg.get(apos.rarelityX, apos.rarelityY, 15, 15);
        int c = Glbl.averageOfImage(iconImg);
        r = getR(c);
        g = getG(c);
        b = getB(c);

        for (int i = 0; i < acceconst.length; i++) {
          if ( acceconst[i].r-10 <= r && r <= acceconst[i].r+10
            && acceconst[i].g-10 <= g && g <= acceconst[i].g+10
            && acceconst[i].b-10 <= b && b <= acceconst[i].b+10) {
              acce = acceconst[i];
              break;
          }
        }

        // At the max level the next-experience value can read as 0, so this case is accepted on
        // the level alone.
        if (level == acce.maxLv) {
          break;
        }

        if (level > 0 && nextExp > 0) {
          break;
        }
      }
      // view reaches the array length only when no break happened, that is when neither layout was
      // accepted.
      if (view >= accepos.length) {
        return false;
      }

      acImg.filter(GRAY);
      if (view == 0) {
        image(acImg, Glbl.W, 0);

      } else {
        // Layout 1 is wider than the panel, so three pieces of it are placed at layout 0's width
        // and height positions.
        PImage trimImg = acImg.get(105, 0, accepos[0].w, apos.h);
        PImage lvImg   = acImg.get(27, apos.h - 24, accepos[0].w, 24);
        PImage nextImg = acImg.get(251, apos.h - 24, 320, 24);
        image(trimImg, Glbl.W, 0);
        image(lvImg, Glbl.W, apos.h - 24);
        image(nextImg, Glbl.W + 115, apos.h - 24);
      }

      // update accessory table
      accetotal.render(acce, level, nextExp);

      if (Glbl.DebugOcr) {
        println("Rarelity icon RGB: " + nf(r) + ' ' + nf(g) + ' ' + nf(b));
        strokeWeight(1);
        stroke(255, 0, 0);
        line(Glbl.W + apos.rarelityX,
          apos.rarelityY,
          Glbl.W + apos.rarelityX + 10,
          apos.rarelityY + 10);
        image(iconImg, 250, 10);
      }

      return true;
    }

    public void render() {
      // Cleared on every render, so the accessory table accepts input only while the latest render
      // actually showed it.
      acceFound = false;
      if (isKamihimeWindowFound) {
        boolean found = searchHpBar();

        if (found == false) {
          // search accessory
          acceFound = searchAccessory();
        }
      }

      textFont(Glbl.font12);
      textSize(12);
      fill(0);
      // The name and version line is drawn on every render, even when no window or screen was
      // found.
      text(name + " version " + ver, 670, 312);
    }

    public void press() {
      if (acceFound) {
        accetotal.press();
      }

      if (playersBoxVisible) {
        playersBox.press();
      }
    }

    public void wheel(MouseEvent event) {
      if (acceFound) {
        accetotal.wheel(event);
      }

      if (playersBoxVisible) {
        playersBox.wheel(event);
      }
    }

  }


  /**
   * Opens and closes the side panel. The scouter renders inside this button's render, so the panel
   * draws only in checklist mode and only while it is open.
   */
  class DrawerButton extends GuiItem {
    Scouter scouter;
    static final int W = 20;
    static final int H = 40;


    DrawerButton(int _x, int _y, Scouter _scouter) {
      super(_x, _y, W, H);
      scouter = _scouter;
    }

    public void render() {
      noStroke();
      fill(isOver() ? 64 : 0);
      rect(x, y, W-1, H-1);
      stroke(isOver() ? 0 : 64);
      strokeWeight(2);

      if (Glbl.scouterEnabled) {

        line(x+16, y+3, x+3, y+19);
        line(x+ 3, y+20, x+16, y+36);

        scouter.render();

      } else {

        line(x+3, y+3, x+16, y+19);
        line(x+16, y+20, x+3, y+36);

      }

    }

    public void press() {
      if (isOver()) {
        if (Glbl.scouterEnabled == false) {
          // initialize() runs each time the panel opens, creating a new Robot and clearing the HP
          // arrays; the window widens only when it succeeds.
          if (scouter.initialize()) {
            Glbl.scouterEnabled = true;
            Glbl.changeSize();
          }
        } else {
          Glbl.scouterEnabled = false;
          Glbl.changeSize();
        }
      }

      // Runs after the toggle, so the press that opens the panel also reaches the scouter, which
      // then finds nothing visible to act on.
      if (Glbl.scouterEnabled) {
        scouter.press();
      }
    }

    public void wheel(MouseEvent event) {
      if (Glbl.scouterEnabled) {
        scouter.wheel(event);
      }
    }

  }


  /**
   * Only draws itself; AcceTotal.press checks its isOver and rebuilds the rows.
   */
  class AllClearButton extends GuiItem {
    static final int W = 30;
    static final int H = 20;


    AllClearButton(int _x, int _y) {
      super(_x, _y, W, H);
    }

    public void render() {
      strokeWeight(1);
      if (isOver()) {
        fill(255, 32, 32);
      } else {
        fill(255, 96, 96);
      }
      rect(x, y, W-1, H-1);
      fill(255, 255, 255);

      textFont(Glbl.font24);
      textSize(16);
      text("AC", x+7, y+16);
    }

  }



  /*** Constant values ***/

  static final short[][] OcrNumberTable =
  {
    { 0b00111100,
      0b01110110,
      0b01100011,
      0b01000011,
      0b01000011,
      0b01000011,
      0b01000011,
      0b01100011,
      0b01100110,
      0b00111110 },

    { 0b00001000,
      0b00111100,
      0b00111100,
      0b00001100,
      0b00001100,
      0b00001100,
      0b00001100,
      0b00001100,
      0b00001100,
      0b00111110 },

    { 0b00111110,
      0b01100110,
      0b00000011,
      0b00000011,
      0b00000010,
      0b00000110,
      0b00001100,
      0b00011000,
      0b00111000,
      0b01111111 },

    { 0b01111110,
      0b01100110,
      0b00000011,
      0b00000010,
      0b00001110,
      0b00011110,
      0b00000011,
      0b00000011,
      0b01000111,
      0b01111110 },

    { 0b00000110,
      0b00001110,
      0b00011110,
      0b00100110,
      0b00100110,
      0b01000110,
      0b01111111,
      0b01111111,
      0b00000110,
      0b00000110 },

    { 0b00111111,
      0b01110000,
      0b01100000,
      0b01100000,
      0b01111110,
      0b00000111,
      0b00000011,
      0b00000011,
      0b01000111,
      0b01111110 },

    { 0b00011110,
      0b00111000,
      0b00100000,
      0b01110100,
      0b01111111,
      0b01100011,
      0b01100011,
      0b01100011,
      0b01110011,
      0b00111110 },

    { 0b01111111,
      0b00000011,
      0b00000011,
      0b00000110,
      0b00000110,
      0b00001100,
      0b00001100,
      0b00011000,
      0b00011000,
      0b00110000 },

    { 0b00111110,
      0b01110111,
      0b01000011,
      0b01100010,
      0b00111110,
      0b00111110,
      0b01000011,
      0b01000011,
      0b01100011,
      0b01111110 },

    { 0b00111100,
      0b01110110,
      0b01100011,
      0b01000011,
      0b01100011,
      0b01111111,
      0b00111111,
      0b00000010,
      0b00000110,
      0b00111100 },

    { 0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000 }
  };

  /**
   * Width and height of the patches that are compared with OcrNumberTable; patches must be cut to
   * exactly this size.
   */
  static final int[] OcrNumberTableWH = {8, 10};

  static final short[][] OcrNumber2Table =
  {
    { 0b0000000001110000,
      0b0000000111111100,
      0b0000001111011110,
      0b0000001110001110,
      0b0000001110000110,
      0b0000001100000111,
      0b0000001100000111,
      0b0000001100000111,
      0b0000001100000111,
      0b0000001100000111,
      0b0000001110000110,
      0b0000001110001110,
      0b0000001111111110,
      0b0000000111111100 },

    { 0b0000000000000000,
      0b0000000000111000,
      0b0000000011111000,
      0b0000000111111000,
      0b0000000111111000,
      0b0000000000111000,
      0b0000000000111000,
      0b0000000000111000,
      0b0000000000111000,
      0b0000000000111000,
      0b0000000000111000,
      0b0000000000111000,
      0b0000000001111000,
      0b0000000111111110 },

    { 0b0000000011111000,
      0b0000000111111110,
      0b0000000110011110,
      0b0000000000001110,
      0b0000000000001110,
      0b0000000000001110,
      0b0000000000001110,
      0b0000000000011100,
      0b0000000000111100,
      0b0000000001111000,
      0b0000000011100000,
      0b0000000111100000,
      0b0000001111111111,
      0b0000001111111111 },

    { 0b0000000011111000,
      0b0000001111111110,
      0b0000001110011110,
      0b0000000000001110,
      0b0000000000001110,
      0b0000000000001110,
      0b0000000001111100,
      0b0000000001111100,
      0b0000000000001110,
      0b0000000000000110,
      0b0000000000000111,
      0b0000001000001110,
      0b0000001110111110,
      0b0000001111111100 },

    { 0b0000000000000000,
      0b0000000000111100,
      0b0000000000111100,
      0b0000000001111100,
      0b0000000011001100,
      0b0000000010001100,
      0b0000000110001100,
      0b0000001100001100,
      0b0000001110011110,
      0b0000001111111111,
      0b0000001111111111,
      0b0000000000001100,
      0b0000000000001100,
      0b0000000000001100 },

    { 0b0000000000000000,
      0b0000000111111110,
      0b0000000111111110,
      0b0000000110000000,
      0b0000000110000000,
      0b0000000111000000,
      0b0000000111111110,
      0b0000000111111110,
      0b0000000000001111,
      0b0000000000000111,
      0b0000000000000111,
      0b0000001000001110,
      0b0000001110111110,
      0b0000001111111100 },

    { 0b0000000000111100,
      0b0000000011111110,
      0b0000000111100000,
      0b0000001111000000,
      0b0000001110000000,
      0b0000001110000000,
      0b0000001111111110,
      0b0000001110001110,
      0b0000001110000111,
      0b0000001110000111,
      0b0000001110000111,
      0b0000001110000111,
      0b0000001111001110,
      0b0000000111111100 },

    { 0b0000000000000000,
      0b0000001111111111,
      0b0000001111111111,
      0b0000000000001110,
      0b0000000000001110,
      0b0000000000011100,
      0b0000000000011100,
      0b0000000000111000,
      0b0000000000111000,
      0b0000000001110000,
      0b0000000011110000,
      0b0000000011100000,
      0b0000000011100000,
      0b0000000111000000 },

    { 0b0000000001111000,
      0b0000000111111110,
      0b0000001110001111,
      0b0000001110000111,
      0b0000001110000111,
      0b0000001111000110,
      0b0000000111111100,
      0b0000000011111110,
      0b0000001110011111,
      0b0000001100000111,
      0b0000001100000111,
      0b0000001110000111,
      0b0000001111001111,
      0b0000000111111110 },

    { 0b0000000011110000,
      0b0000000111111100,
      0b0000001110011110,
      0b0000001100001110,
      0b0000001100000110,
      0b0000001100000111,
      0b0000001110000111,
      0b0000001111011111,
      0b0000000111111110,
      0b0000000000001110,
      0b0000000000001110,
      0b0000000000011100,
      0b0000001101111100,
      0b0000001111111000 },

    { 0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000 }
  };

  /**
   * Patch size for the level digits in layout 1; OcrNumber2Table rows use the low 10 bits.
   */
  static final int[] OcrNumber2TableWH = {10, 14};

  static final short[][] OcrNumber3Table =
  {
    { 0b0000000001111100,
      0b0000000011000110,
      0b0000000011000111,
      0b0000000011000111,
      0b0000000011000111,
      0b0000000011000111,
      0b0000000011000111,
      0b0000000011000110,
      0b0000000001111110,
      0b0000000000111000 },

    { 0b0000000000011000,
      0b0000000001111000,
      0b0000000001111000,
      0b0000000000011000,
      0b0000000000011000,
      0b0000000000011000,
      0b0000000000011000,
      0b0000000000011000,
      0b0000000000111100,
      0b0000000001111110 },

    { 0b0000000011111100,
      0b0000000010001110,
      0b0000000000000110,
      0b0000000000000110,
      0b0000000000001100,
      0b0000000000011100,
      0b0000000000110000,
      0b0000000001110000,
      0b0000000011111111,
      0b0000000011111111 },

    { 0b0000000011111110,
      0b0000000010001110,
      0b0000000000000110,
      0b0000000000001100,
      0b0000000000111100,
      0b0000000000000110,
      0b0000000000000110,
      0b0000000000000110,
      0b0000000011111110,
      0b0000000001111000 },

    { 0b0000000000001100,
      0b0000000000011100,
      0b0000000000111100,
      0b0000000001100100,
      0b0000000011000100,
      0b0000000010001110,
      0b0000000011111111,
      0b0000000000001110,
      0b0000000000000100,
      0b0000000000000100 },

    { 0b0000000011111110,
      0b0000000011100000,
      0b0000000011100000,
      0b0000000011100000,
      0b0000000011111110,
      0b0000000000000111,
      0b0000000000000111,
      0b0000000010000111,
      0b0000000011111110,
      0b0000000001111000 },

    { 0b0000000000111110,
      0b0000000001100000,
      0b0000000011000000,
      0b0000000011011100,
      0b0000000011101110,
      0b0000000011000111,
      0b0000000011000111,
      0b0000000011100111,
      0b0000000001111110,
      0b0000000000111100 },

    { 0b0000000011111111,
      0b0000000000000111,
      0b0000000000000110,
      0b0000000000001110,
      0b0000000000001100,
      0b0000000000011100,
      0b0000000000011000,
      0b0000000000110000,
      0b0000000001110000,
      0b0000000001100000 },

    { 0b0000000001111110,
      0b0000000011000110,
      0b0000000011000110,
      0b0000000011100100,
      0b0000000001111100,
      0b0000000011001110,
      0b0000000011000111,
      0b0000000011000111,
      0b0000000011111110,
      0b0000000000111000 },

    { 0b0000000001111100,
      0b0000000011000110,
      0b0000000011000111,
      0b0000000011000111,
      0b0000000011100111,
      0b0000000001111111,
      0b0000000000000110,
      0b0000000000000110,
      0b0000000001111100,
      0b0000000001110000 },

    { 0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000,
      0b0000000000000000 }
  };

  /**
   * Patch size for the next-experience digits in layout 1.
   */
  static final int[] OcrNumber3TableWH = {8, 10};

  static final short[][] OcrNumber4Table =
  {
    { 0b000000000111000,
      0b000000001111100,
      0b000000011000110,
      0b000000011000110,
      0b000000011000110,
      0b000000011000111,
      0b000000011000111,
      0b000000011000110,
      0b000000011000110,
      0b000000011000110,
      0b000000001111100,
      0b000000000111000 },

    { 0b000000000011000,
      0b000000000111000,
      0b000000001111000,
      0b000000000011000,
      0b000000000011000,
      0b000000000011000,
      0b000000000011000,
      0b000000000011000,
      0b000000000011000,
      0b000000000011000,
      0b000000001111110,
      0b000000001111110 },

    { 0b000000000111000,
      0b000000001111110,
      0b000000000000110,
      0b000000000000110,
      0b000000000000110,
      0b000000000000110,
      0b000000000001100,
      0b000000000011100,
      0b000000000111000,
      0b000000001110000,
      0b000000011111111,
      0b000000011111111 },

    { 0b000000001111000,
      0b000000011111110,
      0b000000010000110,
      0b000000000000110,
      0b000000000001110,
      0b000000000111100,
      0b000000000001110,
      0b000000000000110,
      0b000000000000110,
      0b000000010000110,
      0b000000011111110,
      0b000000001111000 },

    { 0b000000000001110,
      0b000000000011110,
      0b000000000011110,
      0b000000000111110,
      0b000000001101110,
      0b000000001001110,
      0b000000011001110,
      0b000000011111111,
      0b000000011111111,
      0b000000000001110,
      0b000000000001110,
      0b000000000001110 },

    { 0b000000001111110,
      0b000000001111110,
      0b000000001100000,
      0b000000001100000,
      0b000000001111100,
      0b000000001111110,
      0b000000000000110,
      0b000000000000111,
      0b000000000000110,
      0b000000010000110,
      0b000000011111110,
      0b000000001111000 },

    { 0b000000000011110,
      0b000000000111110,
      0b000000001100000,
      0b000000011100000,
      0b000000011111100,
      0b000000011111110,
      0b000000011000111,
      0b000000011000111,
      0b000000011000111,
      0b000000011100110,
      0b000000001111110,
      0b000000000111100 },

    { 0b000000011111111,
      0b000000011111111,
      0b000000000000110,
      0b000000000000110,
      0b000000000001100,
      0b000000000001100,
      0b000000000011100,
      0b000000000011000,
      0b000000000111000,
      0b000000000110000,
      0b000000001110000,
      0b000000001100000 },

    { 0b000000000111100,
      0b000000001111110,
      0b000000011000110,
      0b000000011000110,
      0b000000011100110,
      0b000000001111100,
      0b000000001111110,
      0b000000011000111,
      0b000000011000111,
      0b000000011000111,
      0b000000011111110,
      0b000000000111100 },

    { 0b000000000111000,
      0b000000001111110,
      0b000000011000110,
      0b000000011000110,
      0b000000011000110,
      0b000000011000111,
      0b000000011111110,
      0b000000001110110,
      0b000000000000110,
      0b000000000001110,
      0b000000001111100,
      0b000000001110000 },

    { 0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000,
      0b000000000000000 }
  };

  /**
   * Patch size for the participant digits; each patch is cut 10 px after the previous one.
   */
  static final int[] OcrNumber4TableWH = {9, 12};

  static final short[][] OcrVTable =
  {
    { 0b00000000,
      0b00100010,
      0b00100010,
      0b00110110,
      0b00010100,
      0b00011100,
      0b00011100,
      0b00000000 },

    { 0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000,
      0b00000000 }
  };

  /**
   * Patch size for the level marker checked by ocrV.
   */
  static final int[] OcrVTableWH = {8, 8};


  // index 0 is unused
  static final short[] AccessoryNextExpTable =
  {
      //  0,  5,  10,  15,  20
      //0
      0, 10,  15,  20,  25,
      //5
     30,  35,  40,  45,  50,
     //10
     55,  60,  65,  70,  75,
     //15
     80,  85,  90,  95, 100,
     //20
    120, 140, 160, 180, 200,
    //25
    220, 240, 260, 280, 300,
    //30
    320, 340, 360, 380, 400,
    //35
    420, 440, 460, 480, 500,
    //40
    520, 540, 560, 580, 600,
    //45
    620, 640, 660, 680, 700
  };


  /**
   * Bait experience by level, with indexes 0 to 50; the level box's upper limit of 50 keeps
   * lookups within the array.
   */
  static final int[] AccessoryBaitExpTable =
  {
      0, // 00
      0, // 01
      1, // 02
      2, // 03

      3, // 04
      5, // 05
      7, // 06

      9, // 07
     12, // 08
     15, // 09

     18, // 10
     22, // 11
     26, // 12

     30, // 13
     35, // 14
     40, // 15

     45, // 16
     57, // 17
     69, // 18

     81, // 19
     95, // 20

    109, // 21
    123, // 22
    139, // 23

    155, // 24
    171, // 25
    189, // 26

    207, // 27
    225, // 28
    245, // 29

    265, // 30
    285, // 31

    318, // 32
    351, // 33
    384, // 34

    420, // 35
    456, // 36
    492, // 37

    531, // 38
    570, // 39
    609, // 40

    651, // 41
    693, // 42
    735, // 43

    780, // 44
    825, // 45
    870, // 46

    934, // 47
    998, // 48
    1062,// 49
    1130 // 50
  };


  static final int[] TempoWeaponNextExpTable=
  {
       0, //x0
      30, //x1
      60, //x2
      90, //x3
     120, //x4

    160, //x5
    200, //x6
    250, //x7
    300, //x8
    360, //x9

    420, //x10
    490, //x11
    560, //x12
    640, //x13
    720, //x14

    810, //x15
    900, //x16
    1000,//x17
    1100,//x18
    1210 //x19
  };


  /**
   * Slot start hours in the service zone, three per weekday from Monday to Sunday to match
   * DayOfWeek order. A value of .5 means half past the hour and -1 means no slot.
   */
  static final float[] DmmGemTimeTable = {
    // Monday
    12.0f,            20.0f,            -1.0f,
    // Tuesday
    12.5f,            21.0f,            -1.0f,
    // Wednesday
    -1.0f,            18.0f,            21.0f,
    // Thursday
    -1.0f,            19.0f,            22.0f,
    // Friday
    -1.0f,            20.0f,            23.0f,
    // Saturday
    12.0f,            18.0f,            22.0f,
    // Sunday
    12.5f,            19.0f,            23.0f
  };


  /**
   * Same layout as the table above; WallClock uses this one only for the Los Angeles zone.
   */
  static final float[] NutakuGemTimeTable = {
    // Monday
    12.0f,            19.0f,            -1.0f,
    // Tuesday
    12.5f,            19.5f,            -1.0f,
    // Wednesday
    -1.0f,            18.0f,            22.5f,
    // Thursday
    -1.0f,            19.0f,            23.0f,
    // Friday
    -1.0f,            19.5f,            23.5f,
    // Saturday
    12.0f,            18.0f,            22.0f,
    // Sunday
    12.5f,            19.0f,            23.0f
  };


  /**
   * Starts the sketch by class name and passes any command-line arguments on to Processing.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = {"AbilityTimer"};
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

}
