/*
 * Drives the ImageExtractor window through its Swing components as a user would: menu items are
 * clicked by their "Menu/Item" path, choosers and message dialogs are found by polling open
 * windows, and results are read from the labels in the content pane's BorderLayout regions.
 * Actions that end the JVM are replayed in a child JVM running this class's main, whose exit code
 * and printed output are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Drives the program's window as a user does. Commands that end the JVM run in a child JVM
 * through main: a menu item to click, or a file to open.
 */
public class ImageExtractorTest {
	private ImageExtractor frame;

	@After
	public void dispose() {
		// Stays null in the tests that only run a child JVM and never build a window here.
		if(frame != null)
			frame.dispose();
	}

	@Test
	public void startShowsMenusPromptAndStatus() {
		frame = new ImageExtractor();
		assertEquals("Image Extractor", frame.getTitle());
		assertTrue(frame.isShowing());
		// Separators are left out by items, so only real entries appear, in menu-bar order.
		assertEquals("[File/Open..., File/Exit, Help/General Help..., Help/About...]", items(frame).keySet().toString());
		assertEquals("Please open a file using the Open command in the File menu.", part(frame, BorderLayout.CENTER).getText());
		assertEquals("Ready for action.", part(frame, BorderLayout.SOUTH).getText());
	}

	@Test
	public void openDrawsTheFileRowByRow() throws Exception {
		// A little over one row of pixels, three bytes each
		byte[] bytes = new byte[641 * 3];
		// Marks pixel 0 (top-left), pixel 639 (last of the 640-wide first row) and pixel 640
		// (first of the second row); all other bytes stay zero.
		byte[][] pixels = {{10, -20, 30}, {40, 50, 60}, {70, 80, 90}};
		System.arraycopy(pixels[0], 0, bytes, 0, 3);
		System.arraycopy(pixels[1], 0, bytes, 639 * 3, 3);
		System.arraycopy(pixels[2], 0, bytes, 640 * 3, 3);
		File file = File.createTempFile("image", ".bin");
		file.deleteOnExit();
		Files.write(file.toPath(), bytes);

		// A file chosen first but read last: a pipe that gets its bytes only at the end
		File slow = new File(file.getPath() + ".fifo");
		slow.deleteOnExit();
		// Reading the named pipe blocks until something writes to it, so the first render stalls
		// while the second completes.
		assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());

		frame = new ImageExtractor();
		open(frame, slow);
		open(frame, file);
		JLabel status = part(frame, BorderLayout.SOUTH);
		// Polls up to 400 times at 50 ms, about 20 seconds.
		for(int tries = 0; tries < 400 && !"Done, ready for more action.".equals(status.getText()); tries++)
			Thread.sleep(50);
		assertEquals("Done, ready for more action.", status.getText());
		JLabel centre = part(frame, BorderLayout.CENTER);
		assertNull(centre.getText());
		BufferedImage image = (BufferedImage) ((ImageIcon) centre.getIcon()).getImage();
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertEquals(new Color(10, 20, 30).getRGB(), image.getRGB(0, 0));
		assertEquals(new Color(40, 50, 60).getRGB(), image.getRGB(639, 0));
		assertEquals(new Color(70, 80, 90).getRGB(), image.getRGB(0, 1));
		// Pixel (1,1) is index 641, past the file's 641 pixels, so it keeps the image's initial
		// black.
		assertEquals(Color.BLACK.getRGB(), image.getRGB(1, 1));

		// Releasing the pipe lets the older render finish after the newer one.
		Files.write(slow.toPath(), bytes);
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread.getName().equals("render"))
				thread.join();
		}
		// An empty task on the event thread runs after anything the render queued there.
		SwingUtilities.invokeAndWait(() -> {});
		// The older render, finishing last, must not replace the newer image.
		assertSame(image, ((ImageIcon) centre.getIcon()).getImage());
	}

	@Test
	public void generalHelpShowsInstructions() throws Exception {
		frame = new ImageExtractor();
		click(frame, "Help/General Help...");
		assertTrue(message().contains("Instructions"));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		frame = new ImageExtractor();
		click(frame, "Help/About...");
		assertTrue(message().contains("Image Extractor 1.0.0"));
	}

	@Test
	public void exitEndsTheProgram() throws Exception {
		run("File/Exit");
	}

	@Test
	public void openingAMissingFileTellsAndEnds() throws Exception {
		String output = run("File/Open...", new File("no-such-file.bin").getAbsolutePath());
		assertTrue(output, output.contains("I'm not able to find the file."));
	}

	public static void main(String[] args) throws Exception {
		ImageExtractor frame = new ImageExtractor();
		// Two arguments mean opening the file in args[1] and answering its message dialog; one
		// argument is a menu path to click.
		if(args.length > 1) {
			open(frame, new File(args[1]));
			message();
		} else
			click(frame, args[0]);
	}

	// Runs main in a child JVM, checks that it ends with code 0 and returns what it printed.
	private static String run(String... args) throws Exception {
		// Uses this JVM's java binary and class path so the child finds both classes.
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "ImageExtractorTest"));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts stack traces into the returned text.
		Process child = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			assertTrue("the program did not end", child.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, child.exitValue());
			return new String(child.getInputStream().readAllBytes());
		} finally {
			// Kills a child that overran the wait or failed an assertion.
			child.destroyForcibly();
		}
	}

	private static Map<String, JMenuItem> items(ImageExtractor frame) {
		// LinkedHashMap keeps menu-bar order, which startShowsMenusPromptAndStatus compares as a
		// string.
		Map<String, JMenuItem> items = new LinkedHashMap<>();
		JMenuBar bar = find(frame, JMenuBar.class);
		for(int m = 0; m < bar.getMenuCount(); m++) {
			JMenu menu = bar.getMenu(m);
			for(int i = 0; i < menu.getItemCount(); i++) {
				if(menu.getItem(i) != null)
					items.put(menu.getText() + "/" + menu.getItem(i).getText(), menu.getItem(i));
			}
		}
		return items;
	}

	// A modal dialog blocks the event thread, so the click is queued rather than awaited.
	private static void click(ImageExtractor frame, String item) {
		// An unknown path throws NullPointerException here, since the bound method reference
		// evaluates its null receiver at once.
		SwingUtilities.invokeLater(items(frame).get(item)::doClick);
	}

	private static void open(ImageExtractor frame, File file) throws Exception {
		click(frame, "File/Open...");
		// Waits for the chooser the queued click opens, then picks the file on the event thread.
		JFileChooser chooser = find(dialog(JFileChooser.class), JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	// Prints and returns the open message dialog's text, then presses its OK. The text is printed
	// first, since pressing OK on an error dialog ends the program.
	private static String message() throws InterruptedException {
		JDialog dialog = dialog(JOptionPane.class);
		String message = find(dialog, JOptionPane.class).getMessage().toString();
		System.out.println(message);
		// The first button found in the dialog is taken as OK.
		SwingUtilities.invokeLater(find(dialog, JButton.class)::doClick);
		return message;
	}

	private static JDialog dialog(Class<? extends Component> content) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 seconds.
		for(int tries = 0; tries < 200; tries++) {
			for(Window window : Window.getWindows()) {
				// isShowing skips closed dialogs that Window.getWindows still lists.
				if(window instanceof JDialog && window.isShowing() && find(window, content) != null)
					return (JDialog) window;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog holding a " + content.getSimpleName());
	}

	private static JLabel part(ImageExtractor frame, String place) {
		// Returns whatever was added at that region, or null; the cast expects a label there.
		return (JLabel) ((BorderLayout) frame.getContentPane().getLayout()).getLayoutComponent(place);
	}

	/**
	 * Depth-first search returning the first component of the type, the parent included, or null.
	 */
	private static <T extends Component> T find(Component parent, Class<T> type) {
		if(type.isInstance(parent))
			return type.cast(parent);
		if(parent instanceof Container) {
			for(Component child : ((Container) parent).getComponents()) {
				T found = find(child, type);
				if(found != null)
					return found;
			}
		}
		return null;
	}
}
