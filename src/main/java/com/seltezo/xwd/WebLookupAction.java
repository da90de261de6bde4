/*
 * Opens a browser on the configured lookup URL, with each "%s" in it replaced by the encoded
 * phrase; the display argument is not kept.
 */
package com.seltezo.xwd;

import com.seltezo.util.NetUtil;
import com.seltezo.util.SystemUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Opens a web browser to look up a phrase. */
final class WebLookupAction extends AbstractAction
{
    private String orig;

    WebLookupAction(CrosswordCreator.CCGridDisplay display, String s, String orig_) 
    {
        super(s);
        this.orig = orig_;
    }

    public final void actionPerformed(ActionEvent evt) {
        // Encoded before substitution because the phrase is placed inside a URL.
        String scaryOrig = NetUtil.encodeURIString(orig);
        String urlString = CCConfig.getWebLookupURL().replaceAll("%s", scaryOrig);
        SystemUtil.openInBrowser(urlString);
    }
}
