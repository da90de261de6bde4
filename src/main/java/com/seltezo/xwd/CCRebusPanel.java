package com.seltezo.xwd;

import com.seltezo.util.DPIUtil;
import com.seltezo.util.GUIUtil;
import com.seltezo.util.GridHelper;
import com.seltezo.util.SystemUtil;
import com.seltezo.util.closedhash.IntObjectHash;
import com.seltezo.util.closedhash.IntSet;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/** A component that shows existing rebuses and allows
 *  the user to create new ones. Each rebus consists of three parts:
 *  <UL>
 *  <LI> The <b>letters</b> to be replaced.
 *  <LI> The character to be entered to get the corresponding rebus.
 *  <LI> The character to be displayed during solving.
 *  </UL>
 */
public class CCRebusPanel extends JPanel implements CrosswordCreator.CCTab, RebusConstants
{
  /** The icon used for the "Insert rebus" buttons. */
  private static final Icon addIcon = new DPIUtil.ImageIcon( CCRebusPanel.class.getResource( "resources/icon-add.png" ));

  /** The icon used for the "Delete rebus" buttons. */
  private static final Icon deleIcon = new DPIUtil.ImageIcon( CCRebusPanel.class.getResource( "resources/icon-dele.png" ));

  private final CrosswordCreator cc;

  /** The GUI element containing the rebus rows. */
  private final JPanel listPanel;

  /** The current collection of rebuses. */
  RebusState rebuses = new RebusState();

  /** Every character that is still available to be used as a rebus input char. */
  IntSet availableChars = new IntSet();

  /** Every possible rebus input char (can be used to avoid overwriting cells). */
  public IntSet rebusChars = new IntSet();

  /** Map of currently-defined rebuses (input char -> rebus object). */
  public IntObjectHash<RebusInfo> rebusHash = new IntObjectHash<RebusInfo>();

  /** Returns null since we do not display a word list. */
  public String [] getSelectedWords()
  {
    return null;
  }

  /** Returns the rebus collection associated with this panel. */
  public RebusState getRebuses()
  {
    return rebuses;
  }

  /** Installs a new rebus collection. */
  public void setRebuses( RebusState rebuses )
  {
    // Remove existing rebuses
    for( RebusInfo info : this.rebuses.getRebuses())
      availableChars.add( info.inputChar );
    rebusHash.clear();

    // Add new ones
    this.rebuses = new RebusState( rebuses );
    // Iterates over the panel's own RebusState built from the argument, so later edits here act on
    // that object and not on the caller's.
    for( RebusInfo info : this.rebuses.getRebuses())
    {
      availableChars.remove( info.inputChar );
      rebusHash.put( info.inputChar, info );
    }
    doUpdate();
  }

  /** Constructor. */
  public CCRebusPanel( CrosswordCreator cc )
  {
    this.cc = cc;

    // Every rebus input is both a known rebus character and initially free.
    for( final char inputChar : REBUS_INPUTS )
    {
      rebusChars.add( inputChar );
      availableChars.add( inputChar );
    }
    
    // Keep track of display enabled/disabled state (changes dynamically,
    // whereas the data model doesn't)
    cc.getDisplay().addSelectionListener( new Runnable(){
      public void run()
      {
        int r = cc.getDisplay().getSelection();
        char chars[] = cc.getDisplay().getState().getChars();
        boolean insertable = ( r != -1
          && chars[r] != WordGrid.BLACK_SQUARE );
  
        // Buttons are touched only when the enabled state flips, not on every selection change.
        if( insertable != wasInsertable )
        {
          for( Iterator<JButton> it = addButtons.iterator(); it.hasNext(); )
          {
            JButton button = it.next();
            button.setEnabled( insertable );
          }
          wasInsertable = insertable;
        }
      }
    } );

    // Create GUI components
    listPanel = new JPanel();
    GridHelper helper = new GridHelper( this );
    helper.stretch().advance();
    JScrollPane scrollPane = new JScrollPane( listPanel );
    scrollPane.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ));
    helper.add( scrollPane ).advance( 0, 1.0 );
    helper.advance( 5 );

    AbstractAction createAction = new AbstractAction( "Add" )
    {
      public void actionPerformed( ActionEvent ae )
      {
        // The dialog we are creating
        final JPanel panel = new JPanel();
        panel.setBorder( BorderFactory.createEmptyBorder( 15, 15, 15, 15 ));
        GridHelper panelHelper = new GridHelper( panel );
        final JTextField lettersField = new JTextField( 10 );
        final JTextField displayField = new JTextField( 10 );
        final AbstractAction cancelAction = new AbstractAction( "Cancel" )
        {
          public void actionPerformed( ActionEvent ae )
          {
            panel.setVisible( false );
          }
        };
        AbstractAction okAction = new AbstractAction( "OK" )
        {
          public void actionPerformed( ActionEvent ae )
          {
            // Create new rebus (verify parameters)
            String letters = cc.getWordList().deleteNonLetters( lettersField.getText());
            // Text with nothing left after filtering is rejected before any character is taken
            // from the pool.
            if( letters.length() == 0 )
            {
              String message = "'Letters to be replaced' must contain"
                        + " at least one 'word' character.";
              JOptionPane.showMessageDialog( CCRebusPanel.this, message,
                "Bad letter sequence", JOptionPane.INFORMATION_MESSAGE );
              return;
            }
            char displayChar = Character.toUpperCase( displayField.getText().charAt( 0 ));

            // Every input character is in use; the limit equals the length of REBUS_INPUTS.
            if( availableChars.size() == 0 )
            {
              String message = "Only " + REBUS_INPUTS.length
                + " simultaneous rebuses are supported.";
              JOptionPane.showMessageDialog( CCRebusPanel.this, message,
                "Too many rebuses", JOptionPane.INFORMATION_MESSAGE );
              return;
            }

            // Ordinarily, the user's entry/display choices will be
            // equivalent. If that isn't possible, just use any available
            // character.
            char inputChar = '@';
            // Using the display character as the input character lets the user type the shown
            // letter to enter the rebus; otherwise the first free character in REBUS_INPUTS order
            // is taken.
            if( availableChars.contains( displayChar ))
              // User's display character is available as an input
              inputChar = displayChar;
            else
            {
              // User's display character is already in use; find any available
              // input character for this rebus
              for( char candidate : REBUS_INPUTS )
                if( availableChars.contains( candidate ))
                {
                  inputChar = candidate;
                  break;
                }
            }

            // The free-character pool, rebusHash and rebuses must change together; a character in
            // use by a rebus must be absent from availableChars.
            final RebusInfo rebusInfo = new RebusInfo( letters, inputChar, displayChar );
            availableChars.remove( inputChar );
            rebusHash.put( inputChar, rebusInfo );
            rebuses.addRebus( rebusInfo );
            
            // Push the undo and install the new rebus set together
            cc.pushUndo();
            GridState state = new GridState( cc.getDisplay().getState());
            // The grid state gets its own RebusState built from the panel's collection rather than
            // the panel's instance.
            state.setRebuses( new RebusState( rebuses ));
            cc.setState( state, null );
            
            doUpdate();
            panel.setVisible( false );
          }
        };
        final JButton okButton = new JButton( okAction );

        InputVerifier displayVerifier = new InputVerifier(){
          public boolean verify( JComponent component )
          {
            // Exactly one character is accepted; empty and longer text get different messages
            // below.
            return ( displayField.getText().length() == 1 );
          }
          public boolean shouldYieldFocus( JComponent component )
          {
            if( verify( component )) return true;
            Toolkit.getDefaultToolkit().beep();
            if( displayField.getText().length() == 0 )
              JOptionPane.showMessageDialog( component, "No value specified",
                "Bad input for equivalent char", JOptionPane.ERROR_MESSAGE );
            else
              JOptionPane.showMessageDialog( component, "Only one letter allowed",
                "Bad input for equivalent char", JOptionPane.ERROR_MESSAGE );
            return false;
          }
        };

        GUIUtil.SelectAllFocusAdapter fa = new GUIUtil.SelectAllFocusAdapter();

        // Add behavior if user does not explicitly enter a value
        lettersField.addActionListener( new ActionListener(){
          public void actionPerformed( ActionEvent ae )
          {
            // Enter in the letters field moves to the display field, which runs the letters
            // verifier.
            displayField.requestFocusInWindow();
          }
        } );
        lettersField.addFocusListener( new FocusAdapter(){
          public void focusLost( FocusEvent fe )
          {
            String letters = lettersField.getText();
            // Fills the display field from the raw, unfiltered text, upper-cased, and only when it
            // is still empty; "the" gives "T", "3rd" gives "3".
            if( displayField.getText().length() == 0 && letters.length() > 0 )
              displayField.setText( Character.toString( letters.charAt( 0 )).toUpperCase());
          }
        } );
        lettersField.addFocusListener( fa );
        lettersField.setInputVerifier( new InputVerifier(){

          /** Returns error message, if any. */
          String rebusError( JComponent component )
          {
            // Must not be empty
            String letters = lettersField.getText();
            if( letters.length() ==  0 )
              return "No letters specified";

            // The rebus must actually contain letters
            letters = cc.getWordList().deleteNonLetters( letters );
            if( letters.length() == 0 )
              return "No word characters specified";

            // It cannot already exist
            int numRebuses = rebuses.getRebusCount();
            for( int i = 0; i < numRebuses; i++ )
              if( rebuses.getRebus( i ).letters.equals( letters ))
                return "Duplicate rebus letters";
                  
            return null;
          }

          public boolean verify( JComponent component )
          {
            return rebusError( component ) == null;
          }
          
          public boolean shouldYieldFocus( JComponent component )
          {
            String error = rebusError( component );
            if( error == null ) return true;
            Toolkit.getDefaultToolkit().beep();
            JOptionPane.showMessageDialog( component, error,
              "Bad rebus", JOptionPane.ERROR_MESSAGE );
            return false;
          }
        } );

        // Hitting <ENTER> in the display field has the same effect
        // as pressing OK
        displayField.addActionListener( new ActionListener(){
          public void actionPerformed( ActionEvent ae )
          {
            // doClick does not move focus, so the display verifier would not run on its own; it is
            // checked here before OK is triggered.
            if( !displayVerifier.shouldYieldFocus( displayField )) return;
            okButton.doClick();
          }
        } );

        displayField.addFocusListener( fa );
        displayField.setInputVerifier( displayVerifier );
        
        // Add the components to the panel
        panelHelper.space().stretch().advance();
        panelHelper.add( new JLabel( "Letters to be replaced: " )).add( lettersField ).advance();
        panelHelper.add( new JLabel( "Entry/display equivalent: " )).add( displayField ).advance();
        panelHelper.advance( 20 ); // space between main fields and buttons
        JButton cancelButton = new JButton( cancelAction );
        // A button that cannot take focus on click also does not trigger the fields' input
        // verifiers, so Cancel still works while a field holds invalid text.
        cancelButton.setRequestFocusEnabled( false ); // don't default to "cancel"
        panelHelper.size( 2, 1 ).add( GUIUtil.createButtonBox( okButton, cancelButton )).advance();
 
        // Add action for "cancel"
        panel.registerKeyboardAction( cancelAction,
          SystemUtil.makeShortcut("ESCAPE"), WHEN_IN_FOCUSED_WINDOW );

        // Show the dialog
        GUIUtil.showInDialog( CCRebusPanel.this, "New rebus", panel, cancelAction, false );
      }
    };
    
    GridHelper bh = new GridHelper();
    bh.add( new JButton( createAction )).stretch();
    helper.add( bh.getContainer()).advance();
    helper.advance( 5 );

    // Finish initialization
    doUpdate();
  }

  /** Stores "add" button until we can enable/disable it. */
  private final Set<JButton> addButtons = new HashSet<JButton>();

  /** Flag that indicates whether we enabled the "insert rebus" buttons. */
  protected boolean wasInsertable;
  
  /** Recreates the list of Rebus objects, and installs that list into the
      display. */
  private void doUpdate()
  {
    // Buttons from the previous rows are dropped because every row is rebuilt below.
    addButtons.clear();

    Insets margin = new Insets( 1, 1, 1, 1 );

    // First, create the "delete" button so we can get its actual size
    final JButton delButtonTemplate = new JButton( deleIcon );
    delButtonTemplate.setMargin( margin );

    listPanel.removeAll();
    GridHelper helper = new GridHelper( listPanel );

    // Define layout
    helper.stretch().space( 10 ).space().space().space( 10 ).space().space( 10 );
    helper.space( delButtonTemplate.getPreferredSize().width ).advance();


    // Set up column headers
    helper.add( new JLabel( "Letters") ).space();
    helper.size( 2, 1 ).add( new JLabel( "Insert rebus") );
    helper.space().add( new JLabel( "User equiv" )).space();
    helper.advance();
    helper.add( new JSeparator()).space();
    helper.size( 2, 1 ).add( new JSeparator());
    helper.space().add( new JSeparator() ).advance();

    // Add a row for each rebus
    final int numRebuses = rebuses.getRebusCount();
    for( int ndx = 0; ndx < numRebuses; ++ndx )
    {
      // The delete action captures this row index, so the index is only valid while rows match the
      // list; doUpdate rebuilds every row after each removal to keep them in step.
      final int index = ndx;
      final RebusInfo rebus = rebuses.getRebus( ndx );

      AbstractAction deleteAction = new AbstractAction( null, deleIcon )
      {
        {
          putValue( SHORT_DESCRIPTION, "Destroy rebus \"" + rebus.letters + "\"" );
        }
        public void actionPerformed( ActionEvent ae )
        {
          RebusInfo info = rebuses.removeRebus( index );
          availableChars.add( info.inputChar );
          rebusHash.remove( info.inputChar );
          cc.setModified( true );

          // If this rebus is still embedded in the grid, clear those cells.
          GridState state = cc.getDisplay().getState();
          char oldChars[] = state.getChars();
          char newChars[] = new char[oldChars.length];
          // A new array is filled so the previous grid state stays unchanged for undo.
          System.arraycopy( oldChars, 0, newChars, 0, oldChars.length );
          boolean dirtyFlag = false;
          for( int ndx = 0; ndx < oldChars.length; ++ndx )
            if( oldChars[ndx] == info.inputChar )
            {
              newChars[ndx] = '\0';
              dirtyFlag = true;
            }

          // Undo is pushed only when grid cells were cleared; otherwise the removal only marks the
          // crossword modified and reaches the display through doUpdate.
          if( dirtyFlag )
          {
            // Push the undo and install the new rebus set together
            cc.pushUndo();
            state = new GridState( state, newChars );
            state.setRebuses( new RebusState( rebuses ));
            cc.setState( state, null );
          }
          
          doUpdate();
        }
      };
      final JButton delButton = new JButton( deleteAction );
      delButton.setMargin( margin );

      AbstractAction insertAction = new AbstractAction( null, addIcon )
      {
        {
          putValue( SHORT_DESCRIPTION, "Insert rebus \"" + rebus.letters + "\"" );
        }
        public void actionPerformed( ActionEvent ae )
        {
          int r = cc.getDisplay().getSelection();
          if( r == -1 ) return; // ignore action

          GridState state = cc.getDisplay().getState();
          char oldChars[] = state.getChars();
          if( oldChars[r] == WordGrid.BLACK_SQUARE )
            return; // ignore action
          char newChars[] = new char[oldChars.length];
          System.arraycopy( oldChars, 0, newChars, 0, oldChars.length );
          // Writes the rebus's input character into the selected cell; the display maps it back
          // through the installed rebuses.
          newChars[r] = rebuses.getRebus( index ).inputChar;

          // Push the undo along with the state, as above
          cc.pushUndo();
          state = new GridState( state, newChars );
          state.setRebuses( new RebusState( rebuses ));
          cc.setState( state, null );
          
          // Focus returns to the grid so typing can continue after a click.
          cc.getDisplay().requestFocusInWindow();
        }
      };
      JButton insButton = new JButton( insertAction );
      insButton.setMargin( margin );
      addButtons.add( insButton );
      // Rows are rebuilt on every update, so new insert buttons take the last computed enabled
      // state; it starts false until the selection listener first runs.
      insButton.setEnabled( wasInsertable );

      helper.add( new JLabel( rebus.letters )).space();
      // Input characters below 0x100 are shown with a trailing space; otherwise an empty cell
      // keeps the columns aligned.
      if( rebus.inputChar < 0x100 )
        helper.add( new JLabel( rebus.inputChar + " " ));
      else
        helper.space();
      // NONE keeps the insert button at its preferred size instead of stretching to the column.
      helper.fill( GridBagConstraints.NONE ).add( insButton ).space();
      helper.add( new JLabel( Character.toString( rebus.displayChar ))).space();
      helper.add( delButton ).advance();
    }
    
    // Ensure that insertion panels are top-justified
    helper.advance( 0, 1.0 );

    // Revalidate parent panel to deal with new child size
    listPanel.revalidate();
    listPanel.repaint();

    // Update grid
    BuffWordList wl = cc.getBaseWordList();
    // The word list is rebuilt only when a base list exists; the display always receives the
    // current rebuses.
    if( wl != null ) cc.updateRebuses( createWordList( wl ));
    cc.getDisplay().setRebuses( rebuses );
  }

  /** Augments the specified base word list with the current set of rebuses,
      returning the newly-created word list. */
  public BuffWordList createWordList( BuffWordList baseWordList )
  {
    int numRebuses = rebuses.getRebusCount();
    // With no rebuses the base list itself is returned, not a new one.
    if( numRebuses == 0 ) return baseWordList; // no rebus words to create
    // Parallel arrays: entry ndx of letterSequence and inputChars come from the same rebus, in
    // collection order; two rebuses give two-element arrays.
    String letterSequence[] = new String[numRebuses];
    char inputChars[] = new char[letterSequence.length];
    for( int ndx = 0; ndx < numRebuses; ++ndx )
    {
      RebusInfo rebus = rebuses.getRebus( ndx );
      letterSequence[ndx] = rebus.letters;
      inputChars[ndx] = rebus.inputChar;
    }

    // Create the augmented word list
    return new BuffWordList( baseWordList, letterSequence, inputChars );
  }
}
