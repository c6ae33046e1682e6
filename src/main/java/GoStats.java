import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The GoStats window: an "Open..." button above the results panel. An opened data file's text is
 * shown in the results panel.
 */
class GoStats implements ActionListener {

    static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 16);

    JFrame frame;
    JButton open;
    GoStatsResultsPanel resultsPanel;

    GoStats()
    {
        frame = new JFrame("GoStats");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        open = new JButton("Open...");
        open.setFont(DEFAULT_FONT);
        open.addActionListener(this);

        // The results panel starts in the folder the program was started in
        resultsPanel = new GoStatsResultsPanel(frame, Color.WHITE, 800, 600,
                                               new File(System.getProperty("user.dir")));

        // Assemble panels
        JPanel openPanel = new JPanel();
        openPanel.add(open);
        frame.add(openPanel, BorderLayout.NORTH);
        frame.add(resultsPanel, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
    }

    public void actionPerformed(ActionEvent ae)
    {
        // The panel's own chooser is used, so Open and Save share its current directory
        if (resultsPanel.fc.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
            return;

        File dataFile = resultsPanel.fc.getSelectedFile();
        String text;

        // Read the data file with the default charset, the one Save writes with
        try
        {
            text = new String(Files.readAllBytes(dataFile.toPath()));
        }
        catch (IOException e)
        {
            resultsPanel.printOopsMessage("Can't open file '" + dataFile.getName() + "'");
            return;
        }

        resultsPanel.setCurrentDirectory(dataFile.getParentFile());
        resultsPanel.disableMessage();
        resultsPanel.append(new StringBuilder(text));
        // Repaint so the hint message is gone
        resultsPanel.repaint();
    }

    public static void main(String[] args)
    {
        SwingUtilities.invokeLater(GoStats::new);
    }

} // class GoStats implements ActionListener
