/*
 * Pairs a text component with a Browse button. A click opens either a Swing JFileChooser or, when
 * the static switch is set, an AWT FileDialog. The dialog starts in a directory taken from the
 * field's text or from the last directory chosen. On approval the path goes into the field, the
 * shared last directory is updated, and each success listener gets an event from this button.
 */
package com.seltezo.gui;

import com.seltezo.util.GUIUtil;
import com.seltezo.util.SystemUtil;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

public class BrowseButton extends JButton
{
	public static boolean getUseAWTChooser()
	{
		return useAWTChooser;
	}

	/**
	 * The switch is static and read on every click, so it affects all buttons from their next
	 * click on.
	 */
	public static void setUseAWTChooser(boolean eb)
	{
		useAWTChooser = eb;
	}
	
	public BrowseButton(
		JTextComponent fileField,
		boolean isSave,
		String filterDesc,
		String... exts)
	{
		super("Browse");
		
		this.fileField = fileField;	// must be before listeners are added
		
		this.isSave = isSave;
		
		// Seeds the shared directory from the field's first text only if no button has set it yet:
		// an existing directory is used as it is, and an existing file gives its parent.
		synchronized(BrowseButton.class)
		{
			if(lastRoot==null && fileField.getText().length()>0)
			{
				File f = new File(fileField.getText());
				if(f.exists())
					lastRoot = f.isDirectory()?f.getPath():f.getParent();
			}
		}
		
		this.exts = exts;
		this.filterDesc = filterDesc;
		addActionListener(clickAction);
	}

	public void addSuccessListener(ActionListener l)
	{
		listeners.add(l);
	}
	
	public void removeSuccessListener(ActionListener l)
	{
		listeners.remove(l);
	}
	
	/**
	 * Creates the chooser once and reuses it. The extension filter is added only when extensions
	 * were given.
	 */
	public synchronized JFileChooser getFileChooser()
	{
		if(privChooser==null)
		{
			privChooser = new JFileChooser();
			if(exts.length!=0)
				privChooser.setFileFilter(new GUIUtil.FileNameExtensionFilter(filterDesc,exts));
			privChooser.setMultiSelectionEnabled(multiSelect);
		}
		
		return privChooser;
	}
	
	/**
	 * Keeps the flag so that a chooser created later also gets it.
	 */
	public synchronized void setMultiSelectEnabled(boolean eb)
	{
		if(privChooser!=null)
			privChooser.setMultiSelectionEnabled(eb);
		
		multiSelect = eb;
	}
	
	private final Action clickAction = new AbstractAction("Browse") {
		public void actionPerformed(ActionEvent e) {
			String root;
			
			// Determine the initial root for the directory chooser.
			synchronized(BrowseButton.class)
			{
				// The start directory is chosen in this order: the field's text, then the last
				// directory chosen, then a fixed default for the platform.
				root = lastRoot;
				if(root==null) // if there is no previous root, use a default.
					root = SystemUtil.isMacintosh() ? "/Library/CrossFire" : ".";
			}
			
			String fileText = fileField.getText();
			
			// If there's text in the JTextComponent, try to use it as the root.
			if(fileText.length()>0)
			{
				File f = new File(fileText);
				if( f.exists() && f.isDirectory() )
					root = f.getPath();
				else
				{
					// Just use the parent.
					f = f.getAbsoluteFile().getParentFile();
					// A path that is not an existing directory still opens its parent, for example
					// a file name not yet created.
					if(f.exists())
						root = f.getPath();
				}
			}
			
			File selFile = null;	// the user's selected file
			
			if(!useAWTChooser)
			{
				String sep = System.getProperty("path.separator");
				
				JFileChooser chooser = getFileChooser();
				chooser.setCurrentDirectory( new File(root) );
				
				// Multi-select text holds paths joined by the path separator, so only the first
				// one sets the directory and the preselected name. With ":" as separator,
				// "a.txt:b.txt" preselects a.txt.
				if(fileText.length()>0)
				{
					String firstPath = fileText;
					int i = firstPath.indexOf(sep);
					if(i!=-1)
						firstPath = firstPath.substring(0,i);
					File f = new File(firstPath).getAbsoluteFile();
					chooser.setCurrentDirectory( f.getParentFile() );
					chooser.setSelectedFile( new File(f.getName()) );
				}
				
				int choice;
				if(isSave)
					choice = chooser.showSaveDialog(fileField);
				else
					choice = chooser.showOpenDialog(fileField);
				
				if(choice==JFileChooser.APPROVE_OPTION)
				{
					selFile = chooser.getSelectedFile();
					
					// multiselect stuff
					
					String text = selFile.getPath();
					// Joins all the chosen paths with the same separator, which the branch above
					// splits again on the next click.
					if(chooser.isMultiSelectionEnabled())
					{
						File[] files = chooser.getSelectedFiles();
						StringBuilder b = new StringBuilder();
						for(int i=0;i<files.length;i++)
						{
							if(i>0)
								b.append(sep);
							b.append( files[i].getPath() );
						}
						
						text = b.toString();
					}
					
					fileField.setText(text);
					
					synchronized(BrowseButton.class)
					{
						if(selFile.exists())
							lastRoot = selFile.isDirectory()?selFile.getPath():selFile.getParent();
					}
					
					// A new event is built so that listeners see this button as its source.
					ActionEvent ev = new ActionEvent(
						BrowseButton.this, ActionEvent.ACTION_FIRST,
						getActionCommand(), EventQueue.getMostRecentEventTime(),
						0 );
					
					for(ActionListener l : listeners)
						l.actionPerformed(ev);
				}
			}
			else
			{
				// Use the AWT FileDialog
				
				FileDialog dialog = new FileDialog( JOptionPane.getFrameForComponent(BrowseButton.this) );
				dialog.setMode( isSave?FileDialog.SAVE:FileDialog.LOAD );
				// Extensions are given without a dot and matched ignoring case. For "tmx",
				// "map.TMX" passes, but "tmx" alone fails the length test.
				dialog.setFilenameFilter(new FilenameFilter(){
					public boolean accept(File dir,String name) {
						if(exts.length==0)
							return true;
						for(int i=0;i<exts.length;i++)
						{
							String ext = exts[i];
							int len = name.length();
							int extLen = ext.length();
							if(len> extLen &&					// long enough
							   name.charAt(len-extLen-1)=='.' &&// char before the extension is '.'
							   name.substring(len-extLen).equalsIgnoreCase(ext) ) // remaining substring
							{
								return true;
							}
						}
						return false;
					}
				});
				
				// Only the last name part of this file is used, as the name preselected in the
				// dialog.
				File f = fileText.length()>0 ? new File(root,fileText) : new File(root);
				
				dialog.setDirectory( new File(root).getAbsolutePath() );
				dialog.setFile( f.getName() );
				dialog.setVisible(true);
				
				// A null name means the dialog was cancelled, so nothing is changed.
				if(dialog.getFile()!=null)
				{
					f = new File(dialog.getDirectory(),dialog.getFile());
					fileField.setText(f.getPath());
					
					synchronized(BrowseButton.class)
					{
						if(f.exists())
							lastRoot = f.isDirectory()?f.getPath():f.getParent();
					}
					
					ActionEvent ev = new ActionEvent(
					BrowseButton.this, ActionEvent.ACTION_FIRST,
					getActionCommand(), EventQueue.getMostRecentEventTime(),
					0 );
					
					for(ActionListener l : listeners)
						l.actionPerformed(ev);
				}
			}
			
			// Select all and return focus to Component, if we can.
			fileField.selectAll();
			fileField.requestFocusInWindow();
		}
	};
	
	/**
	 * Shared by all buttons; this class reads and writes it only while holding the class lock.
	 */
	static String lastRoot;
	private static boolean useAWTChooser;
	private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
	private final JTextComponent fileField;
	private JFileChooser privChooser;
	private final boolean isSave;
	private final String[] exts;
	private final String filterDesc;
	private boolean multiSelect;
}
