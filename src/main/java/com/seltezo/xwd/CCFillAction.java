/*
 * Runs a crossword grid fill on a background thread when the action fires, and stops that fill
 * when the action fires again. actionPerformed builds a word neighborhood, either from a
 * multi-square area selection or from computeDesiredNeighborhood. It then pushes an undo state,
 * turns the action into a stop control, and hands a greedy root node to triangulatedSearch, which
 * tries progressively broader searches until one returns a goal node. The runningFill flag and the
 * worker's interrupt status are shared with the event thread, and each search stage checks them so
 * a stop request ends the fill at the next stage boundary. On success the result becomes the grid
 * state, limited to the selected squares when a selection was used; on cancel or failure the undo
 * is popped, and on failure showFailureLoc paints hot-spots while a shared daemon timer has posted
 * elapsed time to the status bar every second.
 */
package com.seltezo.xwd;

import com.seltezo.util.DPIUtil;
import com.seltezo.util.IntSet;
import com.seltezo.util.SystemUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *  Action to perform a quick fill of the grid based on GridStrategies
 */
@SuppressWarnings("serial")
public class CCFillAction extends AbstractAction {

    /**
     * Read only as the starting value of showTooltip in the fill runner, so while true the display
     * shows its computing tool-tip info for the length of a fill.
     */
    public static final boolean USE_13_TESTS = true;

    /** Global timer used for updating the fill time in status bar */
    private static final Timer timer = new Timer("Fill timer", true);

    /** Thread (if any) that is currently computing a fill */
    Thread fillThread;

    /** Icon shown when no fill is running */
    private static Icon startIcon = new DPIUtil.ImageIcon(CCFillAction.class.getResource("resources/fill-icon.png"));
    /** Icon shown while a fill is running */
    private static Icon stopIcon = new DPIUtil.ImageIcon(CCFillAction.class.getResource("resources/stop-fill-icon.png"));

    /** The creator we operate on */
    private final CrosswordCreator cc;

    /** If true, we're in the middle of a fill */
    private boolean runningFill;


    /**
     * The name, description and start icon set here are the same idle values the fill runner
     * restores in its finally block, so the action looks identical before and after a fill.
     */
    public CCFillAction (CrosswordCreator cc) {
        super("Quick Fill");
        putValue(ACCELERATOR_KEY, SystemUtil.makeShortcut("control F"));
        putValue(SHORT_DESCRIPTION, "Quick fill");
        putValue(LARGE_ICON_KEY, startIcon);
        this.cc = cc;
    }


    /** Attempt a triangulated search on the given root node.  Returns
     *  a goal node if one was found. If "neighborhood" is non-null,
     *  limit the neighborhood the search searches within (e.g., when
     *  filling only a certain part of the grid).
     */
    public GridSearchNode triangulatedSearch (GridSearchNode node, int searchLimit, BitSet neighborhood) {
        // A root that already passes the goal test needs no search; for the greedy root built in
        // actionPerformed this call also refreshes the display.
        if (node.isGoalNode()) return node;

        // A global flag in GridStrategies picks one of two plans: this branch runs a narrow search
        // and then a wide search from the root, while the else branch samples root children and
        // deepens searches on them.
        if (GridStrategies.simpleQuickFill) {
            // Simple quick fill path -- just use the standard search strategies

            GridSearchNode.SharedOptions options = new GridSearchNode.SharedOptions(10, cc.getWordList());
            options.setBadWordsHeuristic(false);
            options.aggressiveBacktracking = false;
            options.minCandidateScore = cc.getMinAutofillScore();
            options.longestSubstring = cc.getLongestSubstring();
            options.neighborhood = neighborhood;
            options.orderStrategy = GridSearchNode.FillOrder.QUALITY;

            // Values above 1 make the narrow pass a DepthPlusSearch with this width; otherwise it
            // is a plain DepthFirstSearch.
            int optWidth = cc.getOptWidth();

            // If the grid is fully open, or "neighborhood" is tightly
            // connected, we don't need the heaviest search tactics,
            // so do the easier thing

            WordGrid grid = node.state.getGrid();
            boolean easyFill = true;
            if(neighborhood == null) {
                // With no neighborhood the fill counts as easy only when there is one word per row
                // plus one per column, as in an open 5x5 grid with ten words.
                easyFill = grid.getWordCount() == grid.getWidth() + grid.getHeight();
            } else  {
                // The loop condition stops scanning at the first neighborhood word that fails the
                // crossing test below.
                for (int word = neighborhood.nextSetBit(0); easyFill && word != -1; word = neighborhood.nextSetBit(word+1)) {
                    // Before we'd consider something a "easy" fill, lets check the neighborhood is pretty tight
                    WordGrid.Word wrd = grid.getWord(word);
                    int dir = wrd.getDirection();
                    // Collects the square indices of this word so each opposite-direction word can
                    // be tested for a shared square.
                    IntSet written = new IntSet();
                    for (int i=0, end=wrd.getLetterCount(); i<end; i++) {
                        written.add(wrd.getLetterIndex(i));
                    }
                    scan: for (int word2 = neighborhood.nextSetBit(0); word2 != -1; word2 = neighborhood.nextSetBit(word2+1)) {
                        WordGrid.Word wrd2 = grid.getWord(word2);
                        // Words in the same direction are skipped; only crossings decide
                        // tightness.
                        if (wrd2.getDirection() != dir) {    // ok, cross it
                            // See if the locations in wrd2 contain any of the locations already written in wrd:
                            boolean connected = false;
                            for (int i=0, end2=wrd2.getLetterCount(); i<end2; i++) {
                                if (written.contains(wrd2.getLetterIndex(i))) {
                                    connected = true;
                                    break;
                                }
                            }
                            // One opposite-direction neighbor sharing no square is enough to make
                            // the fill non-easy, so easy means every across word in the
                            // neighborhood crosses every down word.
                            if (! connected) {
                                easyFill = false;
                                break scan;
                            }
                        }
                    }
                }
            }

            // Settings on the shared options reach both the narrow and the wide pass, since
            // localOptions is cloned from options afterwards.
            if (easyFill) {
                options.useForceWords = false;
                options.crossOlderWords = true;
                options.fillEdgesFirst = false;
            } else {
                options.gentlerForceWords = false;
                options.crossOlderWords = false;
            }


            // Do an initial narrow search using the greedy ordering

            GridSearchNode.SharedOptions localOptions = options.clone();
            localOptions.trackBlockingWords = false;

            // Easy fills start with wide beams (root 200, then 100, multiplier 2); other fills
            // start narrow (root 30, then 10, multiplier 20).
            if (easyFill) {
                localOptions.rootBeam = 200;
                localOptions.beam = 100;
                localOptions.beamMultiplier = 2;
            } else {
                localOptions.rootBeam = 30;
                localOptions.beam = 10;
                localOptions.beamMultiplier = 20;
            }

            // The root takes the narrow-pass options now and is switched back to the shared
            // options before the wider pass.
            node.setOptions(localOptions);
            if (node instanceof GreedyGridSearchNode)
                ((GreedyGridSearchNode) node).setVarietyFactor(0.0001f);

            if (optWidth > 1) {
                DepthPlusSearch startSearch = new DepthPlusSearch(node, optWidth) {
                        @Override
                        public int getRandomizeCount(SearchNode node, int openSize) {
                            // Returns 50 at the root and 5 at every deeper level.
                            if (node.depth == 0) return 50;
                            return 5;
                        }
                    };
                // For easy fills the dead-state limit is set to 0.
                if (easyFill)
                    startSearch.setMaxDeadStates(0);
                // Integer.MAX_VALUE leaves the search with no node budget, so it runs until it
                // finds a goal, gives up, or is stopped.
                SearchNode seedResult = startSearch.search2(Integer.MAX_VALUE);
                // A stop request arrives as an interrupt plus a cleared runningFill; returning
                // null here lets the caller see the flags and treat the result as a cancel rather
                // than a failure.
                if (Thread.currentThread().isInterrupted() || ! runningFill)  return null;
                if (seedResult != null)
                    return (GridSearchNode) seedResult;
            } else {
                DepthFirstSearch startSearch = new DepthFirstSearch(node){
                        @Override
                        public int getRandomizeCount(SearchNode node, int openSize) {
                            if (node.depth == 0) return 50;
                            return 5;
                        }
                    };
                if (easyFill)
                    startSearch.setMaxDeadStates(0);
                SearchNode seedResult = startSearch.search2(Integer.MAX_VALUE);
                if (Thread.currentThread().isInterrupted() || ! runningFill)  return null;
                if (seedResult != null)
                    return (GridSearchNode) seedResult;
            }

            // Do a somewhat richer/wider beam search

            options.beam = 2000;
            // From here the root uses the shared options, with a beam of 2000.
            options.aggressiveBacktracking = false;
            node.setOptions(options);

            // The wider pass is always a DepthPlusSearch, even when optWidth is 1 or less.
            DepthPlusSearch startSearch = new DepthPlusSearch(node, optWidth);
            startSearch.setRandomizeCount(50);
            if (easyFill)
                startSearch.setMaxDeadStates(0);
            SearchNode seedResult = startSearch.search2(Integer.MAX_VALUE);
            if (Thread.currentThread().isInterrupted() || ! runningFill)  return null;
            if (seedResult != null)
                return (GridSearchNode) seedResult;

            // Null with runningFill still set means neither pass found a fill, which
            // actionPerformed reports as a failure.
            return null;
        }

        else {
            // Develop a set of interesting places to start,
            // and then explore each a certain amount.  Do further exploration on those
            // that look the most productive, until we find a solution.

            GridSearchNode.SharedOptions options = new GridSearchNode.SharedOptions(10, cc.getWordList());
            options.setBadWordsHeuristic(false);
            options.aggressiveBacktracking = true;
            options.minCandidateScore = cc.getMinAutofillScore();
            options.longestSubstring = cc.getLongestSubstring();
            options.neighborhood = neighborhood;
            options.fastCount = true;
            WordList words = cc.getWordList();

            // Expand the root node a bit to create a set of candidate starter nodes.
            int expansionNodes = 500;
            // Expands the root's chosen word into up to 500 successor proxies, giving the pool of
            // starting points to sample from.
            SearchNodeProxy[] children = node.generateSuccessors(node.chooseWordToFill(), expansionNodes, Float.NEGATIVE_INFINITY, null, 5);

            // Half the word score of the first child becomes the cutoff below which a child may be
            // passed over during sampling.
            float bad = 0.0f;
            if (children.length > 0) {
                bad = words.getWordScore(((GridSearchNode.GSNProxy) children[0]).word) / 2.0f;
            }

            // Choose sort of random set of children
            Collections.shuffle(Arrays.asList(children));
            // At most ten samples; fewer when the root has fewer children.
            SearchNode[] samples = new SearchNode[Math.min(10, children.length)];
            // Fills the sample slots from the last slot down while walking the shuffled children
            // from the end, so each slot gets a child.
            for (int theGood = samples.length-1, i = children.length-1; i >= 0 && theGood >= 0; i--) {
                // Filtering applies only while the slot index is at least half the child count and
                // spare children remain; with 500 children slot 9 is below 250, so the last ten
                // shuffled children are taken as they are, while with 15 children slots 9 down to
                // 7 skip low-scoring ones.
                if (theGood >= children.length / 2 && i > theGood) {
                    if (words.getWordScore(((GridSearchNode.GSNProxy) children[i]).word) < bad)
                        continue;
                }
                // Each sampled proxy is turned into a node that shares the same options object and
                // gets variety factor 1.0.
                GreedyGridSearchNode child = (GreedyGridSearchNode) children[i].getNode();
                child.setOptions(options);
                child.setVarietyFactor(1.0f);
                samples[theGood--] = child;
            }
            Collections.shuffle(Arrays.asList(samples));

            // Do a series of progressively larger DepthFirstSearch descents on
            // each promising search node.
            for (int count = 600; count <= searchLimit; count *= 3) {
                // Budgets grow by threes, 600, 1800, 5400 and 16200 under the 24300 limit passed
                // by actionPerformed, and each round gives every surviving sample a fresh search
                // with that budget.
                for (int i = 0; i < samples.length; i++) {
                    if (samples[i] == null) continue;
                    DepthFirstSearch search = new DepthFirstSearch(samples[i]);
                    SearchNode result = search.search2(count);
                    if (Thread.currentThread().isInterrupted() || ! runningFill)  return null;
                    if (result != null)
                        return (GridSearchNode) result;
                    // A sample whose search stopped below its budget without a result is dropped
                    // and skipped in later rounds.
                    if (search.getSearchedNodeCount() < count) {
                        samples[i] = null;
                    }
                }
            }

            // If the above approach didn't work, do a little more exploration
            GridSearchNode.SharedOptions localOptions = options.clone();
            // The fallback search runs from the root on a clone with root beam 50, beam 10 and
            // multiplier 15, leaving options unchanged for the last resort.
            localOptions.rootBeam = 50;
            localOptions.beam = 10;
            localOptions.beamMultiplier = 15;
            node.setOptions(localOptions);
            if (node instanceof GreedyGridSearchNode)
                ((GreedyGridSearchNode) node).setVarietyFactor(1.0f);
            DepthFirstSearch startSearch = new DepthFirstSearch(node) {
                    @Override
                    public int getRandomizeCount(SearchNode node, int openSize) {
                        // Returns 50 at the root and 5 at every deeper level.
                        if (node.depth == 0) return 50;
                        return 5;
                    }
                };
            startSearch.setRandomizeCount(50);
            SearchNode seedResult = startSearch.search2(Integer.MAX_VALUE);
            if (Thread.currentThread().isInterrupted() || ! runningFill)  return null;
            if (seedResult != null)
                return (GridSearchNode) seedResult;

            // Last resort: a wide beam search with the base options
            options.beam = 2000;
            // The last resort widens the shared options to beam 2000 with multiplier 1 and turns
            // off aggressive backtracking.
            options.beamMultiplier = 1;
            options.aggressiveBacktracking = false;
            node.setOptions(options);
            startSearch = new DepthFirstSearch(node);
            startSearch.setRandomizeCount(50);
            seedResult = startSearch.search2(Integer.MAX_VALUE);
            if (Thread.currentThread().isInterrupted() || ! runningFill)  return null;
            if (seedResult != null)
                return (GridSearchNode) seedResult;

            // Null here means every stage came back empty without a stop request.
            return null;
        }
    }


    /**
     * The same action both starts and stops a fill; a non-null fillThread means a press is a stop
     * request.
     */
    @Override public void actionPerformed (ActionEvent ev) {
        // Clears runningFill and interrupts the worker, then blocks the event thread in join until
        // the worker's finally block has restored the action and cleared fillThread.
        if (fillThread != null) {
            runningFill = false;
            fillThread.interrupt();
            try {
                fillThread.join();      // wait for it to terminate
            } catch (InterruptedException ex) {
                // ignore
            }
            return;
        }

        // lastDisplay is shared by the greedy root's display hooks and is read and written only
        // under this action's monitor.
        Runnable fillRunner = new Runnable() {
                /** Time of the last progress display */
                long lastDisplay = 0L;

                @Override
                public void run() {
                  // Set on the worker itself, so the search stages see it true unless a stop has
                  // cleared it.
                  runningFill = true;
                  // showTooltip records whether the computing tool-tip is still on, so the finally
                  // block turns it off only when the normal path has not already done so.
                  boolean showTooltip = USE_13_TESTS;
                  try {
                    if (showTooltip)
                        cc.getDisplay().setComputingToolTipInfo(true);
                    final long startTime = System.currentTimeMillis();

                    // create word-neighborhood in which we operate
                    BitSet neighborhood;

                    BitSet selection = cc.getDisplay().getAreaSelection();
                    // A selection of more than one square limits the fill to the words crossing
                    // its empty squares; filled squares add no words.
                    if (selection.cardinality() > 1) {
                        neighborhood = new BitSet();
                        GridState grid = cc.getDisplay().getState();
                        WordGrid words = grid.getGrid();
                        for (int pos=selection.nextSetBit(0); pos != -1; pos=selection.nextSetBit(pos+1)) {
                            // A char value of 0 marks an empty square here and in
                            // checkNeighborhood.
                            if (grid.getChars()[pos] != 0) continue;
                            int crossers = words.getCrossWordCount(pos);
                            for (int j=0; j < crossers; j++)
                                neighborhood.set(words.getCrossWord(pos,j));
                        }
                    } else {
                        neighborhood = computeDesiredNeighborhood();
                    }
                    // A null neighborhood would mean the whole grid; an empty one means nothing to
                    // fill, such as a selection with no empty squares, and the runner goes
                    // straight to its finally block.
                    if (neighborhood == null || ! neighborhood.isEmpty()) {

                        // install hook to update status-bar on progress
                        final TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    synchronized (CCFillAction.this) {
                                        // Rounds to the nearest second; for example 125600 ms
                                        // gives (125600 + 500) / 1000 = 126, shown as "2:06".
                                        long elapsedTime = (System.currentTimeMillis() - startTime + 500L) / 1000L;
                                        cc.status(String.format("Fill time: %d:%02d", Long.valueOf(elapsedTime/60L), Long.valueOf(elapsedTime%60L)));
                                    }
                                }
                            };
                        // Ticks once a second from now until the task is cancelled after the
                        // search.
                        timer.scheduleAtFixedRate(task, 0L, 1000);

                        // set up the search options and root node
                        GridSearchNode.SharedOptions options = new GridSearchNode.SharedOptions(10, cc.getWordList());
                        options.setBadWordsHeuristic(false);
                        options.aggressiveBacktracking = false;
                        options.minCandidateScore = cc.getMinAutofillScore();
                        options.longestSubstring = cc.getLongestSubstring();
                        options.neighborhood = neighborhood;
                        options.orderStrategy = GridSearchNode.FillOrder.QUALITY;

                        // The pushed state is both the root of the search and what popUndo
                        // restores on cancel or failure.
                        final GridState startState = cc.pushUndo();
                        // While the fill runs, the same action shows as a stop control.
                        putValue(Action.NAME, "Stop");
                        putValue(Action.LARGE_ICON_KEY, stopIcon);
                        putValue(Action.SHORT_DESCRIPTION, "Stop quick fill");
                        cc.setActiveOperation(true);

                        // The greedy root overrides both hooks to push its current state to the
                        // display at most about every 200 ms, so the grid visibly changes while
                        // the search runs.
                        final GreedyGridSearchNode greedyNode = new GreedyGridSearchNode(null, startState, options, 10000000, 1.0f) {
                                @Override
                                public boolean isGoalNode() {
                                    long thisTime = System.currentTimeMillis();  // display every 1/5 second or so
                                    synchronized (CCFillAction.this) {
                                        // With lastDisplay at 1000 ms, the next redraw happens
                                        // only once the clock passes 1200 ms.
                                        if (thisTime > lastDisplay + 200L) {
                                            cc.getDisplay().setState(state, true);
                                            lastDisplay = thisTime;
                                        }
                                    }
                                    return super.isGoalNode();
                                }

                                @Override
                                public GridSearchNode.GSNProxy conditionalSuccessor(int wordIDx, String str, float score) {
                                    long thisTime = System.currentTimeMillis();  // display every 1/5 second or so
                                    synchronized (CCFillAction.this) {
                                        if (thisTime > lastDisplay + 200L) {
                                            cc.getDisplay().setState(state, true);
                                            lastDisplay = thisTime;
                                        }
                                    }
                                    return super.conditionalSuccessor(wordIDx, str, score);
                                }
                            };
                        final GridSearchNode rootNode = greedyNode;

                        // The quality factor of 25 is set on the root only, before the search
                        // starts.
                        greedyNode.setQualityFactor(25);

                        // do the search for final fill -- possibly quite slow
                        GridSearchNode result;
                        try {
                            // The limit 24300 caps the sampling rounds in triangulatedSearch; the
                            // simple path does not use it.
                            result = triangulatedSearch(rootNode, 24300, neighborhood);
                        } finally {
                            synchronized (CCFillAction.this) {
                                // Cancelling under the monitor waits for any tick already running,
                                // so no late tick overwrites the final fill-time status written
                                // below.
                                task.cancel();
                            }
                        }

                        // Elapsed time in seconds, kept as a float for the millisecond status
                        // display.
                        float timeSpent = (System.currentTimeMillis() - startTime) / 1000.0f;

                        showTooltip = false;
                        cc.getDisplay().setComputingToolTipInfo(false);

                        // A cancelled fill restores the state saved before the search.
                        if (Thread.currentThread().isInterrupted() || ! runningFill) {
                            cc.setState(cc.popUndo(false));
                        }
                        else if (result == null) {
                            // Hot-spots are drawn on the worker; the modal dialog on the event
                            // thread then restores the saved state and removes them once
                            // dismissed.
                            showFailureLoc(rootNode);
                            SwingUtilities.invokeLater(new Runnable() {
                                    @Override public void run() {
                                        JOptionPane.showMessageDialog(cc.getPanel(), "Could not find fill for grid");
                                        cc.setState(cc.popUndo(false));
                                        cc.getDisplay().removeDisplay("hot-spots");
                                    }
                                });
                            // For example 75.25 s is shown as "1:15.250".
                            cc.status(String.format("Fill time: %d:%06.3f", (int)(timeSpent / 60.0f), timeSpent % 60.0f));
                        } else {
                            GridState state = result.state;
                            // With a multi-square selection, only squares inside the selection
                            // that the search changed are copied onto the starting letters; all
                            // others keep their old letters.
                            if (selection.cardinality() > 1) {
                                char[] newChars = startState.getChars().clone();
                                char[] resultChars = result.state.getChars();
                                for (int i=0; i<resultChars.length; i++) {
                                    if (resultChars[i] != newChars[i] && selection.get(i))
                                        newChars[i] = resultChars[i];
                                }
                                state = new GridState(startState, newChars);
                            }
                            cc.setState(state, null);
                            cc.status(String.format("Fill time: %d:%06.3f", (int)(timeSpent / 60.0f), timeSpent % 60.0f));
                        }
                    }

                  } finally {
                    if (showTooltip)
                        cc.getDisplay().setComputingToolTipInfo(false);
                    // Runs on every exit, including cancel and an empty neighborhood, so the
                    // action returns to its idle look.
                    putValue(Action.NAME, "Quick Fill");
                    putValue(Action.LARGE_ICON_KEY, startIcon);
                    putValue(Action.SHORT_DESCRIPTION, "Quick fill");
                    cc.setActiveOperation(false);
                    // Clearing fillThread lets the next press start a new fill instead of stopping
                    // one.
                    fillThread = null;
                  }
                }
            };

        // A new worker thread is made for each fill.
        fillThread = new Thread(fillRunner, "Trial fill");
        fillThread.start();
    }


    /** called when no fill was found, so we can display hot-spots */
    protected void showFailureLoc (GridSearchNode node) {
        // Failure and success counts for each word are read from the search options, indexed by
        // word number.
        int[] failures = node.options.persistentFailureCounts;
        int[] successes = node.options.persistentSuccessCounts;
        int problemWord = node.options.forcedNext;
        // A forcedNext of -1 means no word is recorded; otherwise that word gets 50 extra
        // failures.
        if (problemWord != -1)
            failures[problemWord] += 50; // presumably highly contributing
        BitSet failWords = new BitSet(failures.length);
        
        // Marks each word whose integer failure/success ratio is above half the largest ratio; for
        // example, with a largest ratio of 8, words with ratios above 4 are marked.
        if (failWords.isEmpty()) {
            // Find the largest failure/success ratio across the grid, and then
            // mark every word above half of that.
            int smallFrac = 0;
            for (int i = 0; i < failures.length; i++) {
                // Integer division, so 7 failures over 2 successes gives 3.
                int frac = failures[i] / successes[i];
                if (frac > smallFrac)
                    smallFrac = frac;
            }
            for (int i = 0; i < failures.length; i++) {
                int bFrac = failures[i] / successes[i];
                if (bFrac > smallFrac / 2)
                    failWords.set(i);
            }
        }

        // Only when some word was marked does the code build an overlay.
        if (! failWords.isEmpty()) {
            // Find bounds on the words of interest
            GridState state = node.state;
            BitSet containingWords = null;
            for (int bit = failWords.nextSetBit(0); bit != -1; bit = failWords.nextSetBit(bit+1)) {
                // The hot-spot area is the union of the words crossing each marked word, plus the
                // marked words themselves.
                BitSet forWord = state.allCrosses(bit);
                if (containingWords == null) containingWords = forWord;
                else containingWords.or(forWord);
            }
            if (containingWords == null) throw new IllegalStateException();
            for (int bit = failWords.nextSetBit(0); bit != -1; bit = failWords.nextSetBit(bit+1)) {
                containingWords.set(bit);
            }

            // Maps each square of the area to a placeholder character, so the overlay covers those
            // squares.
            HashMap<Integer,Character> displayChars = new HashMap<Integer,Character>();
            for (int bit = containingWords.nextSetBit(0); bit != -1; bit = containingWords.nextSetBit(bit+1)) {
                WordGrid.Word w = state.getWord(bit);
                for (int i=0, end=w.getLetterCount(); i<end; i++)
                    displayChars.put(w.getLetterIndex(i), 'a');
            }
            // Draws the "hot-spots" overlay in translucent red; the failure dialog's handler
            // removes it by name.
            cc.getDisplay().addCharDisplay("hot-spots", displayChars, 5, new Color(0, true), new Color(0x77FF0000, true), null);
        }
    }


    /**
     * Choose the region of incomplete words to fill: the one containing the selected word,
     * else the one nearest the selected square, else the first one found.
     */
    protected BitSet computeDesiredNeighborhood () {
        // Works from the displayed state, not a search state, so it reflects what the user
        // currently sees.
        GridState state = cc.getDisplay().getState();
        WordGrid grid = state.getGrid();
        char[] chars = state.getChars();

        // determine all sets of isolated regions -- an incomplete word cross determines a region
        List<BitSet> isolatedRegions = new ArrayList<BitSet>();
        // Each incomplete word not already in a known region seeds a new region through
        // findIsland, so each region is built once.
        for (int sct=0, end = state.getWordCount(); sct < end; sct++) {
            if (! state.isComplete(sct)) {
                boolean unReached = true;
                for (BitSet bitset : isolatedRegions) {
                    if (bitset.get(sct)) {
                        unReached = false;
                        break;
                    }
                }
                if (unReached)
                    isolatedRegions.add(state.findIsland(sct));
            }
        }
        // An empty set means every word is complete; the fill runner then does nothing.
        if (isolatedRegions.isEmpty())
            return new BitSet();

        // if a region contains the current selected word, use that
        int selWord = cc.getDisplay().getSelectedWord();
        // The selected word's own region wins when it has one.
        if (selWord != -1) {
            for (BitSet bitset : isolatedRegions) {
                if (bitset.get(selWord))
                    return bitset;
            }
        }

        // scan out from the current selected square until we're in an island, and use it
        int sel = cc.getDisplay().getSelection();
        // Row-major square index: x = sel % width, y = sel / width.
        if (sel != -1) {
            int width = state.getGrid().getWidth();
            int height = state.getGrid().getHeight();
            int x = sel % width;
            int y = sel / width;
            BitSet bitset = checkNeighborhood(x, y, width, height, isolatedRegions, grid, chars);
            if (bitset != null)
                return bitset;

            // Spirals outward in legs of 1, 1, 2, 2, 3, 3 and so on, alternating left/up with
            // right/down; from (5,5) it visits (4,5), (4,4), (5,4), (6,4), (6,5), (6,6) and
            // continues.
            int length = 1;
            int step = -1;
            // The spiral stops once a leg would reach the smaller grid dimension; off-grid points
            // along the way are rejected by checkNeighborhood.
            while (length < width && length < height) {
                // Spiral a step outward
                for (int i = 0; i < length; i++) {
                    x += step;
                    bitset = checkNeighborhood(x, y, width, height, isolatedRegions, grid, chars);
                    if (bitset != null)
                        return bitset;
                }
                for (int i = 0; i < length; i++) {
                    y += step;
                    bitset = checkNeighborhood(x, y, width, height, isolatedRegions, grid, chars);
                    if (bitset != null)
                        return bitset;
                }
                step = -step;
                length++;
            }
        }

        // failing that, just return the first island region
        return isolatedRegions.get(0);
    }


    /** Helper for above - for an empty square, return the first region containing a word that crosses it */
    private BitSet checkNeighborhood (int x, int y, int width, int height, List<BitSet> regions, WordGrid grid, char[] chars) {
        // The spiral can step outside the grid, so out-of-range coordinates simply yield no
        // region.
        if (x < 0 || y < 0 || x >= width || y >= height) return null;   // outside the grid
        int pos = y * width + x;
        // Only empty squares qualify; a filled square yields no region even if its words are
        // incomplete.
        if (chars[pos] != 0) return null;    // square is not empty

        // Returns the first region, in list order, holding any word through this square.
        int crossers = grid.getCrossWordCount(pos);
        for (int j=0; j < crossers; j++) {
            int cross = grid.getCrossWord(pos,j);
            for (BitSet bitset : regions) {
                if (bitset.get(cross))
                    return bitset;
            }
        }
        return null;
    }
}
