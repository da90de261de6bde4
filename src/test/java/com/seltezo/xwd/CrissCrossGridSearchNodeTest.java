package com.seltezo.xwd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class CrissCrossGridSearchNodeTest {

	@Test
	void settingAWordRescoresTheWordsThatCrossIt() throws Exception {
		WordList words = CCDictionaries.loadDictionaries(List.of(GuiTestSupport.writeWords("criss.dict",
				"bat;50", "ore;50", "ate;50", "boa;50", "art;50", "tee;50")), new char[0]);
		GridState state = GuiTestSupport.grid("___", "___", "___");
		CrissCrossGridSearchNode node = new CrissCrossGridSearchNode(null, state,
				new GridSearchNode.SharedOptions(10, words));
		int top = state.getGrid().getWordAt(0, WordGrid.ACROSS, true).getWordIndex();

		// no word starts with "e", so the down word through the middle square has no match left
		node.setString(top, "tee");

		assertEquals(Float.NEGATIVE_INFINITY, node.getPriority());
	}
}
