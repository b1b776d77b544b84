/*
 * Turns the raw bytes of any chosen file into a 640 by 480 picture shown in a window. The
 * constructor builds the menus and labels, and ActionHandler reacts to their commands. Opening a
 * file stores its path in filename and starts a RenderThread, which calls createGraphic off the
 * event dispatch thread. createGraphic maps each group of three bytes to one pixel and posts
 * progress to the status label through invokeLater. The finished image then goes into the center
 * label, but only if no later file has been chosen in the meantime.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ImageExtractor extends JFrame {
	private final Color WHITE	= new Color(0xFFFFFF);
	private JFileChooser chooser;
	private BufferedImage image;
	private String filename = "";
	private int remaining = 0;
	private Container c;

	public ImageExtractor() {
		super("Image Extractor");

		// Set before any component is created so the menus and labels take the system look; on
		// failure a dialog is shown and the default look stays.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null, "Unable to load Look and Feel. This is possibly due to an error in your Java Runtime Engine configuration.", "Cannot load Look and Feel", JOptionPane.ERROR_MESSAGE);
		}

		chooser = new JFileChooser();
		label = new JLabel("Please open a file using the Open command in the File menu.");
		c = getContentPane();
		c.setLayout(new BorderLayout());

		JMenuBar bar = new JMenuBar();
		// One handler serves every menu item and tells them apart by the action command strings
		// set below, so a changed string here must also change in actionPerformed.
		ActionHandler abh = new ActionHandler();

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');

		JMenuItem openItem = new JMenuItem("Open...", KeyEvent.VK_O);
		openItem.addActionListener(abh);
		openItem.setActionCommand("file:open");
		openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
		JMenuItem exitItem = new JMenuItem("Exit", KeyEvent.VK_X);
		exitItem.addActionListener(abh);
		exitItem.setActionCommand("file:exit");
		exitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK));
		fileMenu.add(openItem);
		fileMenu.addSeparator();
		fileMenu.add(exitItem);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('H');

		JMenuItem generalHelpItem = new JMenuItem("General Help...", KeyEvent.VK_G);
		generalHelpItem.addActionListener(abh);
		generalHelpItem.setActionCommand("help:general");
		generalHelpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		JMenuItem aboutItem = new JMenuItem("About...", KeyEvent.VK_A);
		aboutItem.addActionListener(abh);
		aboutItem.setActionCommand("help:about");
		helpMenu.add(generalHelpItem);
		helpMenu.add(aboutItem);

		bar.add(fileMenu);
		bar.add(helpMenu);
		c.add(bar, BorderLayout.NORTH);
		status = new JLabel("Ready for action.");
		c.add(status, BorderLayout.SOUTH);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		c.add(label, BorderLayout.CENTER);

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The 800 by 600 size applies when the maximized window is restored.
		setSize(800, 600);
		setExtendedState(MAXIMIZED_BOTH);
		show();
	}

	private class ActionHandler implements ActionListener {
		public void actionPerformed(ActionEvent a) {
			if(a.getActionCommand().equals("file:open")) {
				if(chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					filename = chooser.getSelectedFile().getPath();
					// Each approved selection starts a new render thread, which keeps the filename
					// as set here.
					RenderThread rt = new RenderThread(ImageExtractor.this);
					rt.start();
				}
			} else if(a.getActionCommand().equals("file:exit")) {
				System.exit(0);
			} else if(a.getActionCommand().equals("help:general")) {
				JOptionPane.showMessageDialog(null, "This application will create nice-looking graphics out of any file. Instructions:\n\n1. Open a file using the Open command in the File menu.\n2. Wait a couple of seconds...\n3. Enjoy the result.\n4. Try another file if you'd like to.", "General Help", JOptionPane.INFORMATION_MESSAGE);
			} else if(a.getActionCommand().equals("help:about")) {
				JOptionPane.showMessageDialog(null, "Image Extractor 1.0.0\n\nDeveloped during The Gathering 2004 by coder` aka. Alex Sample, and sumitted for the Useless Utility competition.\nSun Java Runtime Environment 1.3 or newer is recommended. For support inquiries, please contact support@imageextractor.example.\n\nCopyright 2004. Licensed under the GNU General Public License.", "General Help", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	ImageIcon imageicon;
	JLabel label;
	JLabel status;
	
	/**
	 * Captures the filename at construction so a later selection cannot change which file this
	 * thread renders or which result it claims.
	 */
	static class RenderThread extends Thread {
		final ImageExtractor extractor;
		final String filename;
		
		public RenderThread(ImageExtractor extractor) {
			super("render");
			this.extractor = extractor;
			filename = extractor.filename;
		}
		
		public void run() {
			final BufferedImage image = extractor.createGraphic(filename);

		    // Swing components are updated only on the event dispatch thread, and show only the
		    // file chosen last.
		    SwingUtilities.invokeLater(new Runnable() {
		    	public void run() {
					if(filename.equals(extractor.filename)) {
						extractor.image = image;
						extractor.imageicon = new ImageIcon(image);
						extractor.label.setText(null);
						extractor.label.setIcon(extractor.imageicon);
					}
					extractor.status.setText("Done, ready for more action.");
				}
		    });					
		}
	}

	/**
	 * Runs on the render thread. The buffer holds 921600 bytes, exactly three for each pixel of
	 * the 640 by 480 image. Bytes past that are never read, and bytes the read leaves unfilled
	 * stay zero and give black pixels.
	 */
	private BufferedImage createGraphic(String filename) {
		FileInputStream fis = null;
		byte[] bytes = new byte[921600];
		BufferedImage myImage = new BufferedImage(640, 480, BufferedImage.TYPE_INT_ARGB);

		try {
			fis = new FileInputStream(filename);
			fis.read(bytes);
			fis.close();
		} catch(FileNotFoundException e) {
			// Either failure shows a dialog and ends the whole application rather than returning
			// an image.
			JOptionPane.showMessageDialog(null, "I'm not able to find the file.", "Cannot open file", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		} catch(IOException e) {
			JOptionPane.showMessageDialog(null, "I'm not able to read the file.", "Cannot read file", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		// c is the column and d the row; c starts at -1 so the first increment puts the first
		// pixel at column 0.
		int c = -1, d = 0;

		// Every three bytes become one pixel, filled row by row
		for(int i = 0; i < bytes.length-2; i += 3) {
			// After column 639 the position wraps to column 0 of the next row.
			if(c == 639) {
				c = 0;
				d++;
			} else
				c++;
			// Stops before writing past row 479.
			if(d >= 480)
				break;

			// Java bytes are signed, so negative values are flipped to positive, giving channels
			// from 0 to 128; for example bytes 0x10, 0xF0 and 0x80 read as 16, -16 and -128 and
			// become 16, 16 and 128.
			int rd = bytes[i], gn = bytes[i+1], bl = bytes[i+2];
			if(rd < 0)
				rd *= -1;
			if(gn < 0)
				gn *= -1;				
			if(bl < 0)
				bl *= -1;
			
			myImage.setRGB(c, d, new Color(rd, gn, bl).getRGB());

			// Because i steps by 3, this fires every tenth pixel, whenever i is a multiple of 30;
			// at i = 30, remaining is 307200 - 10 = 307190. The count passes through the shared
			// remaining field, so the label shows whatever that field holds when the posted task
			// runs.
			if(i == 0 || i % 10 == 0) {
				remaining = 307200-i/3;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						status.setText("Creating image, " + remaining + " pixels remaining.");
					}
				});			
			}
		}
		
		// Posted after all progress tasks, so this text follows the last pixel count; the render
		// thread's own final task later replaces it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				status.setText("Drawing image...");
			}
		});		

		return myImage;
	}

	public static void main(String[] args) {
		new ImageExtractor();
	}
}
