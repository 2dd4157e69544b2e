/*
 * Starts the AbilityTimer sketch once in this JVM, moves its window aside and drives it with Robot
 * pointer input, checking both its fields and the pixels it puts on screen. The numbered tests run
 * in order and share the static app, robot and window state that earlier tests leave behind; the
 * unnumbered tests run after them under JUnit's order rule and call the sketch's static helpers
 * directly. Fake game screens are built as BufferedImages from the sketch's own glyph tables and
 * shown by show() in an undecorated frame at the screen origin for the scouter to read. After each
 * test, closeGameAndScouter disposes that frame and closes the panel, so each test begins in the
 * 240-wide checklist.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.function.BooleanSupplier;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.sound.SoundFile;

/**
 * Starts the real sketch once on the test display and drives it with pointer input, as a user
 * would. Needs a window manager that supports opacity (openbox), see the README.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AbilityTimerTest {
  /**
   * The one sketch instance every test drives; created and started in start() before any test
   * runs.
   */
  static AbilityTimer app;
  static Robot robot;
  static JFrame game;
  /**
   * Counts play() calls on the wrapped chime that the timer test installs; it is never reset, so
   * each count assumes a single installing test.
   */
  static int chimes;
  static int joins;
  /**
   * Screen position of the child process's window as found by startChild; clickChild adds its
   * offsets to this point.
   */
  static Point child;

  /**
   * The Robot is created first because waitFor delays through it. The window check allows 40
   * pixels of slack, since the window manager may offset the requested x of 1000.
   */
  @BeforeAll
  static void start() throws Exception {
    robot = new Robot();
    app = new AbilityTimer();
    PApplet.runSketch(new String[] {"AbilityTimer"}, app);
    waitFor(() -> app.frameCount > 10 && AbilityTimer.Glbl.jf.isShowing());
    // Out of the way of the game pictures, which are shown at the top left.
    app.getSurface().setLocation(1000, 100);
    waitFor(() -> window().x >= 960);
  }

  /**
   * Disposing the frame and nulling the field makes the next show() build a fresh frame at the
   * origin; closeScouter toggles the same drawer that openScouter uses.
   */
  @AfterEach
  void closeGameAndScouter() {
    if (game != null) {
      game.dispose();
      game = null;
    }
    if (AbilityTimer.Glbl.scouterEnabled) {
      closeScouter();
    }
  }

  /**
   * Polls every 50 ms for up to 40 s, and a failed assertTrue ends the test. The condition runs on
   * the test thread and reads sketch fields that the sketch's own thread writes.
   */
  static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 40000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "timed out");
      robot.delay(50);
    }
  }

  /**
   * Sketch coordinates in the tests are relative to this corner; move and click add it.
   */
  static Point window() {
    return AbilityTimer.Glbl.jf.getLocationOnScreen();
  }

  static void move(int x, int y) {
    Point w = window();
    robot.mouseMove(w.x + x, w.y + y);
  }

  /** Clicks at a user's pace: the sketch draws a few frames before the next input. */
  static void click(int x, int y, int buttonMask) {
    move(x, y);
    robot.mousePress(buttonMask);
    robot.mouseRelease(buttonMask);
    // The frame count is read after the release, and four more frames are awaited, so the sketch
    // has handled the click before the next input.
    int frames = app.frameCount;
    waitFor(() -> app.frameCount > frames + 3);
  }

  static void click(int x, int y) {
    click(x, y, InputEvent.BUTTON1_DOWN_MASK);
  }

  /**
   * Returns the first checklist item of the given class; get() throws NoSuchElementException if
   * there is none.
   */
  @SuppressWarnings("unchecked")
  static <T> T item(Class<T> type) {
    return (T)app.checklistModeItems.stream().filter(type::isInstance).findFirst().get();
  }

  /** A picture of the game: the marker column at x 142 and the 960x640 window below it. */
  static BufferedImage gameScreen() {
    // The image is 648 rows high: the 640-row window plus the 8 marker rows above it, which is why
    // glyph and hpBar add 8 to every y.
    BufferedImage img = new BufferedImage(960, 648, BufferedImage.TYPE_INT_RGB);
    // Each value becomes a grey pixel in column 142 of rows 0 to 7.
    int[] marker = {20, 255, 20, 255, 20, 255, 255, 20};
    for (int i = 0; i < marker.length; i++) {
      img.setRGB(142, i, new Color(marker[i], marker[i], marker[i]).getRGB());
    }
    return img;
  }

  /** Draws a template white on black at a window position, leftmost pixel in the highest bit. */
  static void glyph(BufferedImage img, short[] rows, int w, int x, int y) {
    // Bit (w-1-px) of a row gives pixel px, so with w 8 a row of 0x80 lights only px 0. Clear bits
    // leave the pixel already there untouched.
    for (int py = 0; py < rows.length; py++) {
      for (int px = 0; px < w; px++) {
        if (((rows[py] >> (w - 1 - px)) & 1) != 0) {
          img.setRGB(x + px, y + 8 + py, 0xFFFFFF);
        }
      }
    }
  }

  /** Level marker at ocrpos[i] and an hp bar filled red up to x. */
  static void hpBar(BufferedImage img, int i, int x) {
    // The bar is filled through x inclusive, so x 88 paints 89 pixels on the row below the level
    // marker's position.
    AbilityTimer.OcrPosition pos = app.scouter.ocrpos[i];
    glyph(img, AbilityTimer.OcrVTable[0], 8, pos.lvX, pos.lvY);
    for (int px = 0; px <= x; px++) {
      img.setRGB(pos.hpX + px, pos.hpY + 8, 0xFF0000);
    }
  }

  /**
   * The first call builds the frame; later calls swap only the icon, so the window keeps its
   * place.
   */
  static void show(BufferedImage img) {
    if (game == null) {
      game = new JFrame();
      game.setUndecorated(true);
      game.add(new JLabel(new ImageIcon(img)));
      game.pack();
      game.setVisible(true);
      // The window manager may place a new window elsewhere; it follows a later move.
      game.setLocation(0, 0);
    } else {
      ((JLabel)game.getContentPane().getComponent(0)).setIcon(new ImageIcon(img));
    }
    // A paint made while the window manager maps or moves the window can be lost: repaint until
    // the screen holds the picture.
    int[] want = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    // The capture rectangle starts at the screen origin, so the frame must really sit at (0, 0)
    // for the pixels to match.
    waitFor(() -> {
      game.repaint();
      BufferedImage shot = robot.createScreenCapture(new java.awt.Rectangle(img.getWidth(), img.getHeight()));
      return java.util.Arrays.equals(want, shot.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()));
    });
  }

  /**
   * The same point toggles the panel: the sketch is 840 wide with it open and 240 wide with it
   * closed.
   */
  static void openScouter() {
    click(230, 140);
    waitFor(() -> app.width == 840);
  }

  static void closeScouter() {
    click(230, 140);
    waitFor(() -> app.width == 240);
  }

  @Test
  @Order(1)
  void startsAsTranslucentAlwaysOnTopChecklist() {
    JFrame f = AbilityTimer.Glbl.jf;
    assertTrue(f.isUndecorated());
    assertTrue(f.isAlwaysOnTop());
    assertEquals(0.75f, f.getOpacity(), 0.01f);
    assertEquals(240, app.width);
    assertEquals(320, app.height);
    assertEquals(6, app.missions.size());
    assertEquals(12, AbilityTimer.Glbl.font12.getSize());
    assertEquals(24, AbilityTimer.Glbl.font24.getSize());
    // Lets the sketch draw ten more frames in this state before the next test begins.
    int frames = app.frameCount;
    waitFor(() -> app.frameCount > frames + 10);
  }

  @Test
  @Order(2)
  void checkedBoxesAlwaysFormAPrefix() {
    // Each pair is a box index to click and the value expected after it. From the pairs, clicking
    // an unchecked box i gives i+1 and clicking a checked one gives i: at value 5, box 1 gives 1;
    // then box 0 gives 0, and box 0 again gives 1. At the end only the first box is checked.
    AbilityTimer.Mission raid = app.missions.get(1);
    assertEquals(5, raid.boxes.length);
    int[][] clicksAndValues = {{2, 3}, {4, 5}, {1, 1}, {0, 0}, {0, 1}};
    for (int[] cv : clicksAndValues) {
      click(125 + 25 * cv[0], raid.y + 10);
      waitFor(() -> raid.getValue() == cv[1]);
    }
    for (AbilityTimer.Checkbox box : raid.boxes) {
      assertEquals(box == raid.boxes[0], box.get());
    }
  }

  @Test
  @Order(3)
  void wallClockKeepsGameZoneAndShowsLocalSlotsOnHover() {
    AbilityTimer.WallClock clock = item(AbilityTimer.WallClock.class);
    assertEquals(ZoneId.of("America/Los_Angeles"), clock.zid);
    assertEquals(1950, clock.gemTimeTable[4]);
    // With the pointer at (100, 250) the sampled pixel is expected to have red 224; with it over
    // the clock, red is expected to reach 255.
    move(100, 250);
    waitFor(() -> robot.getPixelColor(window().x + 100, window().y + 250).getRed() == 224);
    move(clock.x + 40, clock.y + 10);
    waitFor(() -> robot.getPixelColor(window().x + 100, window().y + 250).getRed() == 255);
  }

  @Test
  @Order(4)
  void backgroundDragMovesAndMinimizeIconifies() {
    // The drag takes ten steps of (3, 2), so the window must end exactly 30 right and 20 down of
    // where it began.
    Point before = window();
    move(150, 220);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 10; i++) {
      robot.mouseMove(before.x + 150 + 3 * i, before.y + 220 + 2 * i);
      robot.delay(30);
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    waitFor(() -> window().equals(new Point(before.x + 30, before.y + 20)));

    JFrame f = AbilityTimer.Glbl.jf;
    // Clicking this point is expected to iconify the frame; the test then restores it itself.
    click(210, 10);
    waitFor(() -> (f.getExtendedState() & Frame.ICONIFIED) != 0);
    f.setExtendedState(Frame.NORMAL);
    // Back on screen only when its own pixels are: until then a pointer move goes to the root window.
    waitFor(() -> robot.getPixelColor(window().x + 100, window().y + 250).getRed() == 224);
  }

  @Test
  @Order(5)
  void timerCountsDownInItsOwnWindowAndChimesOnce() {
    // Parking the pointer at (30, 40) is expected to make computeSeconds report 50 before the
    // timer starts.
    AbilityTimer.TimerBar bar = item(AbilityTimer.TimerBar.class);
    move(30, 40);
    waitFor(() -> bar.computeSeconds() == 50);

    click(20, 8);
    waitFor(() -> app.width == 130);
    assertTrue(AbilityTimer.Glbl.isTimerMode());
    assertEquals(0.5f, AbilityTimer.Glbl.jf.getOpacity(), 0.01f);
    // A click inside the 130-wide timer window ends it early and returns to the checklist.
    click(40, 20);
    waitFor(() -> app.width == 240 && AbilityTimer.Glbl.isChecklistMode());

    // The counting chime is installed only for the second run, which is left to end by itself.
    AbilityTimer.Glbl.chime = new SoundFile(app, "chime.mp3") {
      public void play() {
        chimes++;
        super.play();
      }
    };
    click(20, 8);
    waitFor(AbilityTimer.Glbl::isTimerMode);
    waitFor(() -> app.width == 240 && AbilityTimer.Glbl.isChecklistMode());
    assertEquals(1, chimes);
  }

  @Test
  @Order(6)
  void drawerOpensAndClosesTheScouterPanel() {
    openScouter();
    assertTrue(AbilityTimer.Glbl.scouterEnabled);
    assertEquals(1.0f, AbilityTimer.Glbl.jf.getOpacity(), 0.01f);
    // Looks along row 8 of a 160x15 strip of the panel for any pixel whose blue channel is below
    // 64.
    waitFor(() -> {
      Point w = window();
      BufferedImage shot = robot.createScreenCapture(new java.awt.Rectangle(w.x + 670, w.y + 300, 160, 15));
      for (int x = 0; x < shot.getWidth(); x++) {
        if ((shot.getRGB(x, 8) & 0xFF) < 64) {
          return true;
        }
      }
      return false;
    });
    closeScouter();
    assertFalse(AbilityTimer.Glbl.scouterEnabled);
    assertEquals(0.75f, AbilityTimer.Glbl.jf.getOpacity(), 0.01f);
  }

  @Test
  @Order(7)
  void hpBarsBehindLevelMarkersAreReadAsPercentages() {
    BufferedImage img = gameScreen();
    // The assertions expect a fill to x 88 to read as 50 and a fill to x 176 as 100; positions
    // without a bar read 0.
    hpBar(img, 1, 88);
    hpBar(img, 2, 176);
    show(img);
    openScouter();
    AbilityTimer.Scouter s = app.scouter;
    waitFor(() -> s.hp[1] == 50 && s.hp[2] == 100);
    assertEquals(0, s.hp[0]);
    // The red bar is drawn grey in the panel, where the crop from window (48, 10) starts at x 240.
    waitFor(() -> {
      // The panel starts at sketch x 240 and shows a crop that begins at window (48, 10), so
      // window (155 + 20, 47) lands at sketch (240 + 107 + 20, 37) = (367, 37).
      Color c = robot.getPixelColor(window().x + 240 + 155 - 48 + 20, window().y + 47 - 10);
      return c.getRed() > 0 && c.getRed() == c.getGreen() && c.getGreen() == c.getBlue();
    });

    // The image keeps bars 1 and 2, yet once bar 0 is full the test expects hp[1] to read 0.
    hpBar(img, 0, 357);
    show(img);
    waitFor(() -> s.hp[0] == 100);
    assertEquals(0, s.hp[1]);
  }

  @Test
  @Order(8)
  void participantsBellRingsOnceWhenTheThresholdIsReached() {
    BufferedImage img = gameScreen();
    hpBar(img, 1, 88);
    // The assertion below expects this 9-wide glyph at (733, 10) to be read as 3 players.
    glyph(img, AbilityTimer.OcrNumber4Table[3], 9, 733, 10);
    show(img);
    openScouter();
    AbilityTimer.Scouter s = app.scouter;
    waitFor(() -> s.prevPlayers == 3 && s.playersBoxVisible);
    // Four clicks and one wheel step up are expected to leave the players box at 5.
    for (int i = 0; i < 4; i++) {
      click(367, 142);
    }
    robot.mouseWheel(-1);
    waitFor(() -> s.playersBox.getValue() == 5);

    AbilityTimer.Glbl.joined = new SoundFile(app, "joined.mp3") {
      public void play() {
        joins++;
        super.play();
      }
    };
    img = gameScreen();
    hpBar(img, 1, 88);
    glyph(img, AbilityTimer.OcrNumber4Table[1], 9, 723, 10);
    glyph(img, AbilityTimer.OcrNumber4Table[2], 9, 733, 10);
    show(img);
    // Two glyphs 10 pixels apart are expected to be read as 12. Waiting 90 more frames checks that
    // the bell does not ring again while the count stays past the threshold.
    waitFor(() -> s.prevPlayers == 12);
    int frames = app.frameCount;
    waitFor(() -> app.frameCount > frames + 90);
    assertEquals(1, joins);
  }

  @Test
  @Order(9)
  void accessoryViewIsReadAndBaitRowsFollowInput() {
    BufferedImage img = gameScreen();
    AbilityTimer.AccePosition a = app.scouter.accepos[0];
    // Fills a 15x15 square with a single colour at the first accessory's rarity spot, below the 8
    // marker rows.
    for (int y = 0; y < 15; y++) {
      for (int x = 0; x < 15; x++) {
        img.setRGB(a.offsetX + a.rarelityX + x, 8 + a.offsetY + a.rarelityY + y, new Color(117, 133, 148).getRGB());
      }
    }
    // Draws two digit templates 10 pixels apart at the first accessory's level spot.
    glyph(img, AbilityTimer.OcrNumberTable[4], 8, a.offsetX + a.levelX, a.offsetY + a.levelY);
    glyph(img, AbilityTimer.OcrNumberTable[0], 8, a.offsetX + a.levelX + 10, a.offsetY + a.levelY);
    show(img);
    openScouter();
    AbilityTimer.Scouter s = app.scouter;
    waitFor(() -> s.acceFound);

    AbilityTimer.AcceRow row = s.accetotal.ar[0];
    // A left click, a right click, a second left click and a wheel step up on row 0 are expected
    // to give the values asserted below, including 201 exp.
    click(490, 112);
    click(535, 112, InputEvent.BUTTON3_DOWN_MASK);
    click(600, 112);
    move(655, 112);
    robot.mouseWheel(-1);
    waitFor(() -> row.numBox.getValue() == 1);
    assertEquals(1, row.elemBox.getValue());
    assertEquals(2, row.rareBox.getValue());
    assertEquals(40, row.lvBox.threshold);
    assertEquals(2, row.lvBox.getValue());
    assertEquals(201, row.getExp());

    // Clicking here is expected to put a new row object in slot 0 whose exp is 0.
    click(495, 285);
    waitFor(() -> s.accetotal.ar[0] != row);
    assertEquals(0, s.accetotal.ar[0].getExp());
  }

  @Test
  @Order(10)
  void progressIsSavedOnCloseAndRestoredOnTheNextStart(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve("data"));
    // The child process runs in this directory, so it reads these items and writes save.csv here.
    Files.writeString(dir.resolve("data/Items.csv"), "kind,name,value\nservice,DMM,0\nmission,First,3\nmission,Second,2\n");
    // openbox may stack a new child below our always-on-top window, which would then take the
    // clicks meant for the child: keep ours away from where children open (top left, centre).
    app.getSurface().setLocation(1600, 700);
    waitFor(() -> window().equals(new Point(1600, 700)));
    // Two clicks change the child's state, then (230, 10) closes it, and the process must exit
    // within 30 s having written the save.
    Process p = startChild(dir);
    try {
      clickChild(150, 15);
      clickChild(125, 44);
      clickChild(230, 10);
      assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
      assertEquals("value\n2\n1\n", Files.readString(dir.resolve("save.csv")));

      // A second start closed at once must write the same file back, which shows the saved values
      // were read on start. Reassigning p means finally destroys only the latest child.
      p = startChild(dir);
      clickChild(230, 10);
      assertTrue(p.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
      assertEquals("value\n2\n1\n", Files.readString(dir.resolve("save.csv")));
    } finally {
      p.destroy();
    }
  }

  /** Starts the program in its own process and finds its window: the first grey pixel outside ours. */
  static Process startChild(Path dir) throws Exception {
    // Uses the running JVM's java binary and class path, and discards the child's output.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "AbilityTimer").directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    java.awt.Rectangle screen = new java.awt.Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
    java.awt.Rectangle ours = AbilityTimer.Glbl.jf.getBounds();
    // The scan stops 240 columns and 320 rows short of the edges, so a window of the sketch's size
    // starting there fits on screen. The first 0xE0E0E0 pixel outside our bounds is taken as the
    // child's corner, but it counts only when (x + 8, y + 200) is white; otherwise polling goes on
    // and child is overwritten.
    waitFor(() -> {
      BufferedImage shot = robot.createScreenCapture(screen);
      for (int y = 0; y < shot.getHeight() - 320; y++) {
        for (int x = 0; x < shot.getWidth() - 240; x++) {
          if ((shot.getRGB(x, y) & 0xFFFFFF) == 0xE0E0E0 && !ours.contains(x, y)) {
            child = new Point(x, y);
            return (shot.getRGB(x + 8, y + 200) & 0xFFFFFF) == 0xFFFFFF;
          }
        }
      }
      return false;
    });
    return p;
  }

  /**
   * A fixed 300 ms pause paces the clicks, since the child's frame count cannot be read from here.
   */
  static void clickChild(int x, int y) {
    robot.mouseMove(child.x + x, child.y + y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.delay(300);
  }

  /* The rules the jobs rest on. */

  static PImage glyphImage(short[] rows, int w, int shift) {
    // A shift of s moves the template s pixels left: pixel px reads original bit (w-1-px-s), so
    // the rightmost s columns become blank. The row is widened to int before shifting, so no bits
    // are lost.
    PImage img = new PImage(w, rows.length, PApplet.RGB);
    for (int py = 0; py < rows.length; py++) {
      for (int px = 0; px < w; px++) {
        boolean set = ((((rows[py] << shift) >> (w - 1 - px)) & 1) != 0);
        img.pixels[py * w + px] = set ? 0xFFFFFFFF : 0xFF000000;
      }
    }
    return img;
  }

  @Test
  void ocrMatchesExactAndShiftedGlyphsAndRejectsNoise() {
    // The exact glyph and the same glyph one pixel left must both read as 7; an all-set 8x10 block
    // must be rejected with -1, and a blank 8x8 image must not match ocrV.
    short[] seven = AbilityTimer.OcrNumberTable[7];
    assertEquals(7, AbilityTimer.Glbl.ocrNumber(glyphImage(seven, 8, 0), AbilityTimer.OcrKind.EnhLv));
    assertEquals(7, AbilityTimer.Glbl.ocrNumber(glyphImage(seven, 8, 1), AbilityTimer.OcrKind.EnhLv));
    short[] full = new short[10];
    java.util.Arrays.fill(full, (short)0xFF);
    assertEquals(-1, AbilityTimer.Glbl.ocrNumber(glyphImage(full, 8, 0), AbilityTimer.OcrKind.EnhLv));
    assertFalse(AbilityTimer.Glbl.ocrV(glyphImage(new short[8], 8, 0)));
  }

  @Test
  void accessoryExpInsideAndPastTheEndOfTheTable() {
    // The pairs check round trips: calculatePiledExp(3, 5, 50) is 40 and calculateLvFromExp(40)
    // gives {3, 5}; an exp far past the table is expected to give {50, 0}.
    assertEquals(800, AbilityTimer.Glbl.calculateExpToMax(50, 48, 100));
    assertEquals(0, AbilityTimer.Glbl.calculateExpToMax(50, 50, 0));
    assertEquals(40, AbilityTimer.Glbl.calculatePiledExp(3, 5, 50));
    assertEquals(13345, AbilityTimer.Glbl.calculatePiledExp(50, 0, 50));
    assertArrayEquals(new int[] {3, 5}, AbilityTimer.Glbl.calculateLvFromExp(40));
    assertArrayEquals(new int[] {20, 30}, AbilityTimer.Glbl.calculateLvFromExp(AbilityTimer.Glbl.calculatePiledExp(20, 30, 40)));
    assertArrayEquals(new int[] {50, 0}, AbilityTimer.Glbl.calculateLvFromExp(1000000));
  }

  @Test
  void valueboxClampsAndRarityWrapsWithTheLevelThreshold() {
    // The level box is expected to stay at 1 when stepped down and to stop at 50 after 60 steps
    // up. Stepping rarity up from 3 wraps it to 0 with threshold 20, and stepping down from 0
    // wraps it to 3 with threshold 50.
    AbilityTimer.AcceRow row = app.new AcceRow(0, 0, 0, 3);
    row.lvBox.down();
    assertEquals(1, row.lvBox.getValue());
    for (int i = 0; i < 60; i++) {
      row.lvBox.up();
    }
    assertEquals(50, row.lvBox.getValue());
    row.rareBox.up();
    assertEquals(0, row.rareBox.getValue());
    assertEquals(20, row.lvBox.threshold);
    row.rareBox.down();
    assertEquals(3, row.rareBox.getValue());
    assertEquals(50, row.lvBox.threshold);
  }

  /** Renders a clock whose zone puts now at the given second of that day's middle slot. */
  static int clockFill(int secondsIntoSlot) {
    // Tries days from yesterday (UTC) onward and takes the middle of that weekday's three table
    // entries, in hours, as the slot start. The offset is the target local time minus now, so a
    // zone at that offset shows the target as its current time. It is used only within
    // ZoneOffset's limit of ±18 h: at 12:00 UTC, a slot at 06:00 and 600 s into it give an offset
    // of -5:50.
    Instant now = Instant.now();
    for (int day = -1; ; day++) {
      LocalDate d = now.atOffset(ZoneOffset.UTC).toLocalDate().plusDays(day);
      int slot = (int)(AbilityTimer.DmmGemTimeTable[(d.getDayOfWeek().getValue() - 1) * 3 + 1] * 3600);
      long offset = d.toEpochSecond(java.time.LocalTime.MIDNIGHT, ZoneOffset.UTC) + slot + secondsIntoSlot - now.getEpochSecond();
      if (Math.abs(offset) < 18 * 3600) {
        // A second sketch instance draws onto an offscreen buffer, so the shared sketch's own
        // drawing is untouched.
        AbilityTimer off = new AbilityTimer();
        PGraphics pg = app.createGraphics(240, 320);
        off.g = pg;
        AbilityTimer.WallClock clock = off.new WallClock(ZoneOffset.ofTotalSeconds((int)offset));
        pg.beginDraw();
        clock.render();
        pg.endDraw();
        // Bit 24 carries the static last-minute flag left by render, so one int reports both the
        // colour and the flag.
        int lastMinute = AbilityTimer.Glbl.isLastOneMinute ? 0x1000000 : 0;
        return (pg.get(clock.x + 3, clock.y + 3) & 0xFFFFFF) | lastMinute;
      }
    }
  }

  @Test
  void wallClockIsYellowDuringASlotAndCountsSecondsInItsLastMinute() {
    // Ten minutes into the slot is expected to be yellow without the flag, and an hour before it
    // black; 29 min 5 s in is expected to be yellow with the flag set.
    assertEquals(0xFFFF00, clockFill(10 * 60));
    assertEquals(0x000000, clockFill(-60 * 60));
    assertEquals(0x1FFFF00, clockFill(29 * 60 + 5));
  }
}
