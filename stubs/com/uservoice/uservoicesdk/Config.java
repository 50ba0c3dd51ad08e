/*
 * Stands in for Config of the UserVoice feedback SDK (com.uservoice.uservoicesdk), which is not
 * served: it keeps the settings the app passes, so UserVoice's stand-in can record them.
 */
package com.uservoice.uservoicesdk;

public class Config {

    private final String mSite;
    private boolean mShowPostIdea = true;
    private boolean mShowContactUs = true;
    private int mForumId;

    public Config(String site) {
        mSite = site;
    }

    public void setShowPostIdea(boolean showPostIdea) {
        mShowPostIdea = showPostIdea;
    }

    public void setShowContactUs(boolean showContactUs) {
        mShowContactUs = showContactUs;
    }

    public void setForumId(int forumId) {
        mForumId = forumId;
    }

    @Override
    public String toString() {
        return "site=" + mSite + " forumId=" + mForumId + " showPostIdea=" + mShowPostIdea
                + " showContactUs=" + mShowContactUs;
    }
}
