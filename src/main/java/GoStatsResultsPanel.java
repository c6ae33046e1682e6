import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Results area with Clear, Save and Copy buttons. The text is held in sb and pushed to the pane on
 * every change, and a hint message is painted over the empty pane until disableMessage is called.
 */
class GoStatsResultsPanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    final String MESSAGE1 = "Click \"Open...\"";
    final String MESSAGE2 = "to load data file";
    final Color MESSAGE_COLOR = new Color(177, 177, 177);
    final Font MESSAGE_FONT = new Font("SansSerif", Font.BOLD, 48);

    JFrame parent;
    JFileChooser fc;
    File f;
    File currentDirectory;
    JScrollPane sp;
    JEditorPane results;
    JButton clear;
    JButton save;
    JButton copy;
    StringBuilder sb;
    Clip errorSound;
    int width;
    int height;
    int fontSize;
    boolean enableMessage;
    Font messageFont;

    GoStatsResultsPanel(JFrame parentArg, Color backgroundColor, int width, 
                        int height, File currentDirectoryArg)
    {
        currentDirectory = currentDirectoryArg;
        parent = parentArg;
        sb = new StringBuilder();
        
        clear = new JButton("Clear");
        save = new JButton("Save");
        copy = new JButton("Copy");

        clear.setFont(GoStats.DEFAULT_FONT);
        save.setFont(GoStats.DEFAULT_FONT);
        copy.setFont(GoStats.DEFAULT_FONT);
        
        // Load sounds

        errorSound = initSound("blip1.wav");        
        
        // Initialize 'enable message' and message parameters for
        // results window
        
        enableMessage = true;
        fontSize = 1;
        messageFont = new Font("SansSerif", Font.BOLD, fontSize);

        // Initialize file chooser
        fc = new JFileChooser(currentDirectory);

        // Add ActionListener
        clear.addActionListener(this);
        save.addActionListener(this);
        copy.addActionListener(this);
        
        // Set up results display
        sp = new JScrollPane();
        results = new MyEditorPane();
        results.setFont(new Font("consolas", Font.PLAIN, 16));
        results.setAlignmentX(Component.CENTER_ALIGNMENT);
        results.setBackground(backgroundColor);
        // Without focus the pane takes no typing, so its text stays equal to sb, which Copy reads
        // while Save reads the pane.
        results.setFocusable(false);
        results.setMargin(new Insets(10, 10, 10, 10));
        sp.setViewportView(results);
        sp.setPreferredSize(new Dimension(width, height));

        // Initialize panels
        JPanel resultsButtonPanel = new JPanel();
        resultsButtonPanel.add(clear);
        resultsButtonPanel.add(save);
        resultsButtonPanel.add(copy);
        
        // Assemble panels
        setLayout(new BorderLayout());
        add(sp, BorderLayout.CENTER);
        add(resultsButtonPanel, BorderLayout.SOUTH);
    }
    
    public void actionPerformed(ActionEvent ae)
    {
        Object source = ae.getSource();

        if (source == clear)
        {
            // A fresh builder is used rather than clearing the old one; any later output starts
            // from empty.
            sb = new StringBuilder();
            results.setText(sb.toString());
        }
        else if (source == save)
        {
            File saveFile = null;

            // Display the file save dialog and check if the user made a
            // selection
            if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION)
                return;
            
            saveFile = fc.getSelectedFile();
  
            // Check if the chosen save file already exists.
            // Show option dialog to cancel or prompt for replacement.
            
            if (saveFile.exists() && !okToReplace(saveFile))
                return;
            
            PrintWriter pw = null;
            
            // Attempt to write to the chosen save file
            try
            {
                pw = new PrintWriter(new BufferedWriter(new FileWriter(saveFile)));
            }
            catch (IOException e)
            {
                printOopsMessage("Can't open file '" + saveFile.getName() + "' for writing");
                return;
            }
            
            // Write the file
            pw.print(results.getText());
            // Closing flushes the buffered writer; without it the text may never reach the file.
            pw.close();
        } // else if (source == save)
        else if (source == copy)
        {
            // Copy contents of the results panel to the clipboard.
            
            StringSelection stringSelection = new StringSelection (sb.toString());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents (stringSelection, null);
        } // else if (source == copy)
        
    } // public void actionPerformed(ActionEvent ae)

    private boolean okToReplace(File f)
    {
        // The last argument makes Cancel the default button, so pressing Enter does not overwrite.
        Object[] options = {"Yes", "No", "Cancel"};
        
        int response = 
                JOptionPane.showOptionDialog(
                        this, 
                        "The file '" + f.getName() + "' already exists.  " +
                        "Replace existing file?", 
                        "Warning", 
                        JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE, 
                        null, 
                        options, 
                        options[2]);
        
        if (response == JOptionPane.YES_OPTION)
            return true;
        else
            return false;
    }
    
    public void setCurrentDirectory(File f)
    {
        currentDirectory = f;
        // A new chooser is built so the next Open or Save dialog starts in this directory.
        fc = new JFileChooser(currentDirectory);
    }

    public void append(StringBuilder sbArg)
    {
        sb.append(sbArg);
        results.setText(sb.toString());
    }
    
    public void clear()
    {
        sb = new StringBuilder();
        results.setText(sb.toString());
    }
    
    public void printOopsMessage(String message)
    {
        if (errorSound != null)
            playSound(errorSound);
        
        // The text is appended rather than replaced, so earlier results stay above the message.
        sb.append(String.format("Oops! %s%s", message, System.lineSeparator()));
        // The results pane may not exist yet while the constructor loads sounds
        if (results != null)
            results.setText(sb.toString());
    } // printOopsMessage(String message)
    
    // Disable the message displayed by the results window before
    // a data file is loaded and parsed.
    
    public void disableMessage()
    {
        enableMessage = false;
    }
    
    // Inner class to paint initial message in the results window
    
    class MyEditorPane extends JEditorPane 
    {
        private static final long serialVersionUID = 1L;
        
        public void paintComponent(Graphics g) 
        {
            // The pane's own content is painted first so the message is drawn on top of it.
            super.paintComponent(g);
            
            // If message is disabled, exit
            
            if (!enableMessage)
                return;
            
            Graphics2D g2 = (Graphics2D) g;

            // Increase font size until the first message string spans
            // half the width of the results window
            
            g2.setFont(messageFont);
            fontSize = 0;
            int y1, y2, w1, w2, h, x1, x2;
            FontMetrics fm;
            
            // This is a do-while, so at least size 1 is tried; if the scroll pane is narrower than
            // 2 pixels, half its width is 0 and the loop stops after one pass. For an
            // 800-pixel-wide pane, the size grows until MESSAGE1 is at least 400 pixels wide.
            do 
            {
                fontSize++;
                g2.setFont(new Font("sansSerif", Font.BOLD, fontSize));
                fm = getFontMetrics(g2.getFont());                      
                w1 = fm.stringWidth(MESSAGE1);
            } while (w1 < sp.getWidth()/2);
            
            // Determine screen position for painting the message
            
            w2 = fm.stringWidth(MESSAGE2);
            h = fm.getHeight();
            x1 = (sp.getWidth()/2) - (w1/2);
            // The two baselines are one line height apart and straddle the vertical middle. For a
            // 600-pixel-high pane with h = 60, they fall at 270 and 330.
            y1 = (sp.getHeight()/2) - (h/2);
            x2 = (sp.getWidth()/2) - (w2/2);
            y2 = (sp.getHeight()/2) + (h/2);

            // Paint the message
            g2.setColor(MESSAGE_COLOR);
            g2.drawString(MESSAGE1, x1, y1);
            g2.drawString(MESSAGE2, x2, y2);
            
        } // public void paintComponent(Graphics g)
        
    } // class MyEditorPane extends JEditorPane
 
    public Clip initSound(String soundFile)
    {
        Clip c = null;
        
        try { 
            AudioInputStream audioInputStream = 
                    AudioSystem.getAudioInputStream(new BufferedInputStream(this.getClass().getResourceAsStream(soundFile))); 
            c = AudioSystem.getClip();
            c.open(audioInputStream);
        } catch(Exception e) {
            // When called from the constructor, errorSound and results are still null, so nothing
            // plays. The text is kept in sb and shows once a later update refreshes the pane.
            printOopsMessage("ERROR: Unable to load " + soundFile);
        } 
        
        return c;
    }
    
    public void playSound(Clip c)
    {
        if (c != null) { 
            // Play only the last 500 frames of the clip
            c.setFramePosition(c.getFrameLength() - 500);
            c.start(); 
        } 
    }

} // class GoStatsResultsPanel extends JPanel implements ActionListener
