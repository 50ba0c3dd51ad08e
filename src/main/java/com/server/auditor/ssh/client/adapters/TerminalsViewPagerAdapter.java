/*
 * Pages through terminal models, using each model's existing TerminalWidget as its page rather
 * than creating a new view. instantiateItem attaches the widget when it is detached and builds its
 * screen bitmap when none exists. destroyItem discards the full-screen bitmap and detaches the
 * widget, so bitmaps are held only while a page is attached. Page titles come from each model's
 * alias.
 */
package com.server.auditor.ssh.client.adapters;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.valmenex.terminal.TerminalWidget;
import com.valmenex.terminal.display.TerminalDrawerManager;
import com.server.auditor.ssh.client.models.TerminalModelViewPager;

import java.util.List;

public class TerminalsViewPagerAdapter extends PagerAdapter {
    
    private List<TerminalModelViewPager> mTerminalModels;
    
    public TerminalsViewPagerAdapter(List<TerminalModelViewPager> terminalModels) {
        mTerminalModels = terminalModels;
    }
    
    @Override
    public Object instantiateItem(View collection, int position) {

        TerminalWidget v = mTerminalModels.get(position).getTerminalWidget();

        // Android throws IllegalStateException when adding a view that already has a parent, so an
        // attached widget is left in place.
        if (v.getParent() == null)
            ((ViewPager)collection).addView(v, 0);

        // A null buffer means no bitmap exists yet, so one is built at the widget's current width
        // and height.
        if(v.getTerminalSession().getTerminalDisplay().getScreenBitmapBuffer(null, false) == null)
            v.getTerminalSession().getTerminalDisplay().constructBitmap(v.getWidth(), v.getHeight(), true);

        return v;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((TerminalWidget)view).discardBitmap(TerminalDrawerManager.ViewTypeSize.FULL_SCREEN);
        ((ViewPager)collection).removeView((View) view);
    }
    
    @Override
    public int getCount() {
        return mTerminalModels.size();
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the widget itself, so the page view and its key object are the
        // same instance.
        return view.equals(object);
    }
    
    @Override
    public void finishUpdate(View arg0) {}
    
    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {}
    
    /**
     * Returns null, so no pager state is saved or restored.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
    
    @Override
    public void startUpdate(View arg0) {}
    
    @Override
    public CharSequence getPageTitle(int position) {
        return mTerminalModels.get(position).getAlias();
    }
}
