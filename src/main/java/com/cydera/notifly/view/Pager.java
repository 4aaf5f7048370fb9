/*
 * Shows Notifly views as swipeable pages keyed by a string tag, kept in the order each tag was
 * first added. Callers use the pager's addPage, removePage and related methods, which pass through
 * to the nested adapter. The adapter releases dropped pages, calls notifyDataSetChanged and
 * reports each change through AdapterListener. The listener set in the constructor forwards those
 * events to a bound Indicator and to the PageListener, while the indicator reads count, pages and
 * selection back through the adapter built in bindIndicator. After release() the adapter is null,
 * so the tag methods do nothing or return false, null or 0.
 */
package com.cydera.notifly.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Pager extends ViewPager {

  /**
   * Positions are indexes in the adapter's insertion-ordered list, and total is the page count
   * after the change has taken effect.
   */
  public interface AdapterListener {
    void onCleared();

    void onPageAdded(int position, int total);

    void onPageRemoved(int position, int total);
  }

  public static class NotiflyAdapter extends PagerAdapter {

    /**
     * A LinkedHashMap keeps insertion order, and putting an existing tag again keeps that tag's
     * original position, so list indexes stay stable across replacements.
     */
    private LinkedHashMap<String, Notifly> pages = new LinkedHashMap();

    private AdapterListener listener;

    public NotiflyAdapter setListener(AdapterListener adapterListener) {
      this.listener = adapterListener;
      return this;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The position is looked up in a fresh copy of the values, so it follows the same insertion
      // order that getItemPosition reports.
      Notifly page = getPages().get(position);
      // Height is WRAP_CONTENT so each page keeps its own height, which the pager's onMeasure then
      // reads.
      container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    public void addPage(String tag, Notifly page) {
      // put returns the page previously held under this tag, or null if the tag is new.
      Notifly replaced = pages.put(tag, page);
      // A replaced page is released like a removed one.
      if (replaced != null && replaced != page) {
        replaced.release();
      }
      // The map and the pager are updated before the listener runs, so an indicator that reads the
      // count back already sees the new page.
      notifyDataSetChanged();

      if (listener != null) {
        // For a new tag the index is the last one; for a replaced tag it is the old slot. For
        // example, with tags a and b present, adding a again reports position 0 and total 2.
        listener.onPageAdded(getPages().indexOf(page), pages.size());
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page is its own view, because instantiateItem returns the Notifly it added to the
      // container.
      return view == object;
    }

    public boolean hasPage(String tag) {
      return pages.containsKey(tag);
    }

    public Notifly getPage(String tag) {
      return pages.get(tag);
    }

    public Notifly getPageAt(int index) {
      List<Notifly> pagesList = getPages();

      // Out-of-range indexes such as -1, or one equal to the count, give null instead of throwing.
      return (index >= 0 && index < pagesList.size()) ? pagesList.get(index) : null;
    }

    @Override
    public void notifyDataSetChanged() {
      super.notifyDataSetChanged();
    }

    /**
     * The listener is told before removal, so the reported position is the page's index while it
     * is still in the list. Example: with three pages, removing the middle one reports position 1
     * and total 2.
     */
    public void removePage(String tag) {
      if (pages.containsKey(tag)) {

        if (listener != null) {

          // The page to report is found by its notification identifier rather than by map key. If
          // no identifier equals the tag, no event fires, but the page is still released and
          // removed below.
          for (Notifly page : pages.values()) {

            if (page != null && page.getBundle() != null && page.getBundle().getNotification() != null && page.getBundle().getNotification().getIdentifier() != null && page.getBundle().getNotification().getIdentifier().equals(tag)) {
              listener.onPageRemoved(getPages().indexOf(page), pages.size() - 1);
            }

          }

        }

        // The page is fetched and released before its entry is dropped. Removing first would make
        // get return null.
        pages.get(tag).release();
        pages.remove(tag);
        notifyDataSetChanged();
      }
    }

    public List<Notifly> getPages() {
      // Each call builds a new list, so callers cannot change the map through it, and each indexOf
      // on it is a linear scan.
      return new ArrayList(pages.values());
    }

    @Override
    public int getCount() {
      return pages.size();
    }

    public void clear() {

      // Every page is released before the map is emptied, and onCleared fires only after the pager
      // has been notified.
      for (Notifly notifly : pages.values()) {
        notifly.release();
      }

      pages.clear();
      notifyDataSetChanged();

      if (listener != null) {
        listener.onCleared();
      }
    }

    @Override
    public int getItemPosition(Object object) {
      Notifly page = (Notifly) object;

      // Returning POSITION_NONE makes ViewPager destroy the view of a removed page. Pages that
      // remain get their current index, so pages after a removed one shift down by one.
      if (pages.containsValue(page)) {
        return getPages().indexOf(page);
      } else {
        return PagerAdapter.POSITION_NONE;
      }

    }
  }

  public interface PageListener {
    void onPagesChanged();

    void onOutsideTouch();
  }

  /**
   * Kept in a field so that release() can remove the same instance.
   */
  private ViewPager.OnPageChangeListener pageChangeListener;

  private PageListener pageListener;

  private Indicator indicator;

  public Pager bindIndicator(Indicator indicator) {
    // Each callback queries the pager when it is called, so the indicator always sees the current
    // count and selection. Selecting an indicator item moves the pager to that page.
    this.indicator = indicator.setIndicatorAdapter(new Indicator.IndicatorAdapter() {

      @Override
      public int getDataCount() {
        return getAdapter().getCount();
      }

      @Override
      public Notifly getNotifly(int position) {
        return ((NotiflyAdapter) getAdapter()).getPageAt(position);
      }

      @Override
      public int getSelectedPosition() {
        return getCurrentItem();
      }
    }).setOnIndicatorSelectedListener(new Indicator.IndicatorPageListener() {

      @Override
      public void onSelected(int position) {
        setCurrentItem(position);
      }
    });

    return this;
  }

  public Pager setActionListener(PageListener pageListener) {
    this.pageListener = pageListener;
    return this;
  }

  public Pager(Context context) {
    this(context, null);
  }

  public Pager(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Every pager starts with a NotiflyAdapter. The casts in the methods below depend on this.
    setAdapter(new NotiflyAdapter().setListener(new AdapterListener() {
      @Override
      public void onCleared() {

        if (indicator != null) {
          // Clearing the pages detaches the indicator's data source rather than removing its items
          // one by one.
          indicator.setIndicatorAdapter(null);
        }

      }

      @Override
      public void onPageAdded(int position, int total) {

        if (indicator != null) {
          indicator.insertItem(position);
          // The indicator shows only while at least two pages remain. For example, a total of 1
          // gives GONE and a total of 2 gives VISIBLE.
          indicator.setVisibility(total <= 1 ? GONE : VISIBLE);
        }

        if (pageListener != null) {
          pageListener.onPagesChanged();
        }

      }

      @Override
      public void onPageRemoved(int position, int total) {

        if (indicator != null) {
          indicator.removeItem(position);
          indicator.setVisibility(total <= 1 ? GONE : VISIBLE);
        }

        if (pageListener != null) {
          pageListener.onPagesChanged();
        }

      }

    }));

    pageChangeListener = new OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {

        // The indicator refresh is handed to UiThread.post instead of running inside the selection
        // callback.
        com.cydera.ui.UiThread.post(new Runnable() {
          @Override
          public void run() {

            if (indicator != null) {
              indicator.refresh();
            }

          }
        });

      }

      @Override
      public void onPageScrolled(int position, float offset, int offsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    };

    addOnPageChangeListener(pageChangeListener);

    setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // A release below the visible part of the current page counts as an outside touch
        if (getAdapter() != null && event.getAction() == MotionEvent.ACTION_UP) {
          Notifly notifly = ((NotiflyAdapter) getAdapter()).getPageAt(getCurrentItem());

          if (notifly != null && notifly.getVisibleHeight() < event.getY()) {
            if (pageListener != null) {
              pageListener.onOutsideTouch();
            }

            // Returning true consumes the release, so the pager does not handle it further. A
            // release above the visible height returns false and is handled as usual.
            return true;
          }

        }

        return false;
      }
    });
  }

  public void addPage(String tag, Notifly page) {
    if (getAdapter() != null) {
      NotiflyAdapter adapter = (NotiflyAdapter) getAdapter();
      adapter.addPage(tag, page);

      // The offscreen limit is set to the page count, which keeps every page attached as a child
      // so that onMeasure can measure them all.
      setOffscreenPageLimit(adapter.getCount());
    }

  }

  public boolean hasPage(String tag) {
    return getAdapter() != null && ((NotiflyAdapter) getAdapter()).hasPage(tag);
  }

  public Notifly getPage(String tag) {
    return getAdapter() != null ? ((NotiflyAdapter) getAdapter()).getPage(tag) : null;
  }

  public void removePage(String tag) {
    if (getAdapter() != null) {
      NotiflyAdapter adapter = (NotiflyAdapter) getAdapter();
      adapter.removePage(tag);

      setOffscreenPageLimit(adapter.getCount());
    }

  }

  public boolean isEmpty() {
    return getAdapter() == null || getAdapter().getCount() == 0;
  }

  public int getCount() {
    return getAdapter() != null ? getAdapter().getCount() : 0;
  }

  public List<Notifly> getList() {
    return getAdapter() != null ? ((NotiflyAdapter) getAdapter()).getPages() : null;
  }

  public void release() {
    // Order matters: clear() still runs with the adapter listener set, so onCleared detaches the
    // indicator's adapter before the listener and the adapter are dropped.
    removeOnPageChangeListener(pageChangeListener);

    if (getAdapter() != null) {
      ((NotiflyAdapter) getAdapter()).clear();

      ((NotiflyAdapter) getAdapter()).setListener(null);
      setAdapter(null);

      if (indicator != null) {
        indicator.setIndicatorAdapter(null);
        indicator.setOnIndicatorSelectedListener(null);
        indicator = null;
      }

      // pageListener is cleared only when an adapter was present, so a second release leaves it as
      // it is.
      pageListener = null;
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    // Size the pager to the height of its tallest child
    if (getChildCount() != 0 && getCurrentItem() < getChildCount()) {
      // Each child is measured with the pager's own specs and the largest height wins. For
      // example, children of 120 and 300 pixels give an exact height of 300.
      int height = 0;

      for (int i = 0, count = getChildCount(); i < count; i++) {
        View view = getChildAt(i);
        view.measure(widthMeasureSpec, heightMeasureSpec);

        int h = view.getMeasuredHeight();

        if (h > height) {
          height = h;
        }

      }

      heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      // With no children, or a current item index not below the child count, the pager measures to
      // zero height.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

  }
}
