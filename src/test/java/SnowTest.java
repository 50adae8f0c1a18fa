/*
 * Runs the snow applet inside a real AWT frame and checks its track, sprites, sounds, keys and
 * ride thread. host() must come first in each test: it gives the applet a dynamic proxy that acts
 * as both stub and context, sizes it to 640 by 400 and calls init(). Some tests then start the
 * ride thread and poll its fields with waitFor. Others set fields and call handleEvent, load_imgs
 * or Primitive directly on the test thread. Every sound the applet gets goes through clip(), which
 * logs each call in order so tests can compare the exact sequence.
 */
import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

// Runs under xvfb-run: an Applet can't be created headless.
public class SnowTest {
  /**
   * JUnit creates a new SnowTest for each test method, so every test gets its own applet, frame
   * and sound log.
   */
  snow s = new snow();
  Frame frame = new Frame();
  // What the applet asked of its sounds, in order: "great.au play", "phamtoms.au loop", ...
  List<String> sounds = new CopyOnWriteArrayList<>();

  // The test's own host: code base target/, images through the Toolkit, sounds through Applet.newAudioClip.
  void host() throws Exception {
    URL base = new File("target/").toURI().toURL();
    // The proxy implements both interfaces, so getAppletContext hands back the same object.
    // Methods not matched below return null.
    Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> {
          switch (m.getName()) {
            case "getCodeBase": case "getDocumentBase": return base;
            case "getAppletContext": return proxy;
            case "isActive": return true;
            case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) a[0]);
            case "getAudioClip": return clip((URL) a[0]);
            default: return null;
          }
        });
    s.setStub((AppletStub) host);
    frame.setLayout(null);
    frame.add(s);
    s.setBounds(0, 0, 640, 400);
    // addNotify creates the peers without showing the frame, so calls on the applet that need a
    // peer can work during init().
    frame.addNotify();
    s.init();
  }

  AudioClip clip(URL url) {
    AudioClip real = Applet.newAudioClip(url);
    // Keeps only the last path segment, so a URL ending in target/red.au is logged as "red.au".
    String name = new File(url.getPath()).getName();
    return (AudioClip) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AudioClip.class},
        (proxy, m, a) -> {
          // Logs before forwarding, so a call is recorded even when the real clip fails. Object
          // methods such as toString reach this handler too and would be logged.
          sounds.add(name + " " + m.getName());
          return m.invoke(real, a);
        });
  }

  void key(int key) {
    // key is the character code, so key('4') sends 52. The event is handled at once on the test
    // thread.
    s.handleEvent(new Event(s, 0, Event.KEY_PRESS, 0, 0, key, 0));
  }

  void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!done.getAsBoolean()) {
      // Checks the deadline before each 20 ms sleep, so a condition that never comes true fails
      // the test instead of hanging it.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  @After
  public void leaveHost() {
    // runner is null in tests that never called start(), so stop() is skipped there.
    if (s.runner != null) s.stop();
    frame.dispose();
  }

  @Test
  public void startBuildsTheTrackThenLoadsTheArtAndShowsTheLights() throws Exception {
    host();
    int trees = 0, bumps = 0;
    // Checks all 10000 rows that init() built: every height is between -4 and 5, and at least one
    // tree and one bump exist.
    for (int i = 0; i < 10000; i++) {
      assertTrue(s.terrain[i] >= -4 && s.terrain[i] <= 5);
      if (s.sapins[i] != 0) trees++;
      if (s.bosses[i] != 0) bumps++;
    }
    assertTrue(trees > 0 && bumps > 0);
    s.start();
    // The phamtoms.au loop is the last sound in the expected list, so waiting for it also waits
    // for the red and green plays before it.
    waitFor(() -> sounds.contains("phamtoms.au loop"), 10000);
    assertFalse(s.tracker.isErrorAny());
    assertEquals(150, s.surfer0.getWidth(null));
    assertEquals(List.of("red.au play", "red.au play", "green.au play", "phamtoms.au loop"), sounds);
  }

  @Test
  public void rideSpeedsUpResetsTheLeanAtTheEdgeAndFinishes() throws Exception {
    host();
    s.start();
    waitFor(() -> s.race && s.speed == 40, 30000);
    // Forcing the lean to 1.2 drives the surfer right until the ride loop resets mandir to 0 near
    // the edge.
    s.mandir = 1.2;
    waitFor(() -> s.mandir == 0, 5000);
    assertTrue(s.race);
    assertTrue(s.manpos > s.SizeX - 100);
    assertSame(s.surfer2, s.surfer);
    // restart turning true marks the end of the ride.
    waitFor(() -> s.restart, 60000);
    assertFalse(s.race);
    assertTrue(s.pos_piste >= 150);
    assertEquals(List.of("phamtoms.au stop", "great.au play"), sounds.subList(sounds.size() - 2, sounds.size()));
    // The blue "End of Ride" banner, grown to pos_aff = 40.
    int x = s.SizeX / 2 - s.pos_aff * 4 + 8, y = s.SizeY / 2 + s.pos_aff;
    // If SizeX and SizeY are 640 and 400, this samples x = 320 - 160 + 8 = 168 and y = 200 + 40 =
    // 240.
    assertEquals(Color.blue.getRGB(), ((BufferedImage) s.offImg).getRGB(x, y));
  }

  @Test
  public void keys4And6LeanLeftAndRightAndTheTurnSoundPlaysWhenTurningBack() throws Exception {
    host();
    // Loads the sprites without starting the thread, so the sprite checks below have images to
    // compare against.
    s.load_imgs();
    key('4');
    assertEquals(-0.4, s.mandir, 1e-9);
    assertSame(s.surfer1, s.surfer);
    key('4');
    assertSame(s.surfer0, s.surfer);
    assertFalse(sounds.contains("tourne.au play"));
    // Going from -0.8 back to -0.4 is the step that plays tourne.au.
    key('6');
    assertEquals(-0.4, s.mandir, 1e-9);
    assertEquals(List.of("tourne.au play"), sounds);
    key('6');
    key('6');
    assertEquals(0.4, s.mandir, 1e-9);
    assertSame(s.surfer3, s.surfer);
  }

  @Test
  public void leanStopsAt1Point2EachWayWithTheHardSprite() throws Exception {
    host();
    s.load_imgs();
    // From 0, three presses reach 1.2 and the other two are held at the limit.
    for (int i = 0; i < 5; i++) key('6');
    assertEquals(1.2, s.mandir, 1e-9);
    assertSame(s.surfer4, s.surfer);
    // Six presses bring the lean from 1.2 down to -1.2, and the last two are clamped.
    for (int i = 0; i < 8; i++) key('4');
    assertEquals(-1.2, s.mandir, 1e-9);
    assertSame(s.surfer0, s.surfer);
  }

  @Test
  public void keysDoNothingInTheAir() throws Exception {
    host();
    s.manhaut = 30;
    s.terrain_pos = 5000;
    key('4');
    key('5');
    key('6');
    assertEquals(0, s.mandir, 0);
    // 10 is the speed that init() leaves.
    assertEquals(10, s.speed, 0);
    assertEquals(5000, s.terrain_pos);
  }

  @Test
  public void key5StopsAndMovesTheTrackBack5Rows() throws Exception {
    host();
    s.speed = 30;
    s.terrain_pos = 5000;
    key('5');
    assertEquals(0, s.speed, 0);
    // 5000 minus 5 rows gives 4995.
    assertEquals(4995, s.terrain_pos);
  }

  // A bump or a tree at side offset 1, in the last rows, sits under a surfer at 280.
  void row(int posi, int sapin, int bosse) {
    s.manpos = 280;
    s.Primitive(0, posi, 0, sapin, bosse);
  }

  @Test
  public void bumpJumpsAndScoresAndATreeOnTheGroundStopsAndCostsAPoint() throws Exception {
    host();
    s.speed = 40;
    row(s.SizeY - 10, 0, 1);
    assertEquals(60, s.manhaut);
    assertEquals(6, s.points);
    assertTrue(sounds.contains("yeepe2.au play"));
    s.manhaut = 0;
    // Back on the ground, a tree cuts the speed to 5 and takes the score from 6 to 5.
    row(s.SizeY - 10, 1, 0);
    assertEquals(5, s.speed, 0);
    assertEquals(5, s.points);
    assertTrue(sounds.contains("baffe.au play"));
  }

  @Test
  public void bumpCountsOnlyAboveSpeed10DuringTheRaceInTheLastRows() throws Exception {
    host();
    s.speed = 10;
    // Each of the three rows fails one condition: speed not above 10, a row too far up, or no
    // race.
    row(s.SizeY - 10, 0, 1);
    s.speed = 40;
    row(s.SizeY - 50, 0, 1);
    s.race = false;
    row(s.SizeY - 10, 0, 1);
    assertEquals(0, s.manhaut);
    assertEquals(0, s.points);
  }

  @Test
  public void treeCostsAPointOnlyWhileThereArePointsAndMissesInTheAir() throws Exception {
    host();
    s.speed = 40;
    // With 0 points, a tree still slows the surfer, but the score does not go below 0.
    row(s.SizeY - 10, 1, 0);
    assertEquals(5, s.speed, 0);
    assertEquals(0, s.points);
    s.speed = 40;
    s.points = 3;
    s.manhaut = 20;
    row(s.SizeY - 10, 1, 0);
    assertEquals(40, s.speed, 0);
    assertEquals(3, s.points);
  }

  @Test
  public void rRestartsOnlyOnceTheRideHasEnded() throws Exception {
    host();
    s.start();
    Thread first = s.runner;
    key('R');
    assertSame(first, s.runner);
    s.restart = true; // as run() does at the end of the ride
    // Lowercase r works as well and replaces runner with a new thread.
    key('r');
    Thread second = s.runner;
    assertNotSame(first, second);
    // The new ride clears restart, so the next R is ignored again.
    waitFor(() -> !s.restart, 5000);
    key('R');
    assertSame(second, s.runner);
  }

  @Test
  public void stopEndsTheMusicAndTheRideThread() throws Exception {
    host();
    s.start();
    Thread ride = s.runner;
    s.stop();
    ride.join(5000);
    assertFalse(ride.isAlive());
    assertNull(s.runner);
    assertTrue(sounds.contains("phamtoms.au stop"));
  }
}
