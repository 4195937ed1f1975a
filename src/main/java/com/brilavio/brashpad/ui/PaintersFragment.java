/*
 * Shows the painters from a string array as a grid of cells, each with a badge and a rendered
 * preview, and opens WallpaperActivity with the chosen painter's name on a tap. Previews depend on
 * the cell size, which arrives through each preview view's size callback into curWidth and
 * curHeight and triggers a fresh bind of every cell. Renders are kept in a byte-bounded LRU cache
 * keyed by painter, default params and size. Each key maps either to a finished Bitmap or to the
 * AdLoader still producing it, and dropping a loader from the cache cancels it.
 */
package com.brilavio.brashpad.ui;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brilavio.brashpad.R;
import com.brilavio.brashpad.Utils;

public class PaintersFragment extends Fragment {

  private LruCache<String, Object> adCache;
  private OnSizeChangedListener onSizeChangedListener;
  private AdapterView.OnItemClickListener onItemClickListener;
  private PainterImageAdapter painterImageAdapter;
  /**
   * Last size reported by any preview; all cells share it, and 0 means no size is known yet, so
   * getView shows only a spinner.
   */
  private int curWidth;
  private int curHeight;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    painterImageAdapter = new PainterImageAdapter();
    onSizeChangedListener = new OnSizeChangedListener() {
      @Override
      public void onSizeChanged(View view, int width, int height, int oldwidth, int oldheight) {
        curWidth = width;
        curHeight = height;
        // Re-binding lets cells bound before the size was known start their render at the new
        // size.
        painterImageAdapter.notifyDataSetChanged();
      }
    };
    Point screenSize = new Point();
    Utils.getScreenSize(getActivity(), screenSize);
    // Room for about three full-screen ARGB_8888 bitmaps at 4 bytes per pixel: a 1080×1920 screen
    // gives 1080 × 1920 × 4 × 3 = 24,883,200 bytes.
    int minCacheSize = Math.round(screenSize.x * screenSize.y * 4 * 3f);
    adCache = new LruCache<String, Object>(minCacheSize) {
      @Override
      protected int sizeOf(String key, Object value) {
        // Pending loaders are charged the size their bitmap will have, so queued renders reserve
        // cache room and push out old entries early.
        return value instanceof Bitmap ? ((Bitmap) value).getByteCount() :
            ((AdLoader) value).width * ((AdLoader) value).height * 4;
      }

      @Override
      protected void entryRemoved(boolean evicted, String key, Object oldValue, Object newValue) {
        // LruCache calls this on eviction, on explicit removal and on replacement by put, so a
        // pending render is cancelled whenever its entry leaves the cache.
        if (oldValue instanceof AdLoader)
          ((AdLoader) oldValue).cancel();
      }
    };
    onItemClickListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String painterName = (String) painterImageAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), WallpaperActivity.class);
        intent.putExtra("painter", painterName);
        startActivity(intent);
      }
    };
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Emptying the cache when the grid goes cancels every pending render and drops the bitmaps;
    // they are rebuilt when cells are bound again.
    adCache.evictAll();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    GridView paintersGrid = (GridView) inflater.inflate(R.layout.fragment_painters,
        container, false);
    paintersGrid.setAdapter(painterImageAdapter);
    paintersGrid.setOnItemClickListener(onItemClickListener);
    return paintersGrid;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-binds visible cells when the fragment returns to the foreground.
    painterImageAdapter.notifyDataSetChanged();
  }

  /**
   * Views of one cell, looked up once at inflation and kept as the cell's tag, so recycled cells
   * skip findViewById.
   */
  private static class ViewHolder {

    public ProgressBar progress;
    public WidthSquareView preview;
    public ImageView badge;

  }

  private class PainterImageAdapter extends BaseAdapter {

    private String[] painterNames;

    public PainterImageAdapter() {
      painterNames = getResources().getStringArray(R.array.painters);
    }

    @Override
    public int getCount() {
      return painterNames.length;
    }

    @Override
    public Object getItem(int i) {
      return painterNames[i];
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

      // Get the painter name
      String painterName = painterNames[i];

      // Get the current width and height
      int width = curWidth, height = curHeight;

      // Inflate the view if needed and keep the views
      ViewHolder holder;
      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.painter_ad,
            parent, false);
        holder = new ViewHolder();
        holder.preview = (WidthSquareView) convertView.findViewById(R.id.preview);
        holder.progress = (ProgressBar) convertView.findViewById(R.id.render_progress);
        holder.badge = (ImageView) convertView.findViewById(R.id.painter_badge);
        convertView.setTag(holder);
        // The size listener is attached only to freshly inflated cells; recycled cells already
        // carry it.
        holder.preview.setOnSizeChangedListener(onSizeChangedListener);
      } else holder = (ViewHolder) convertView.getTag();

      // Display a badge
      holder.badge.setImageResource(Utils.toResId(getActivity(), "badge_%s",
          painterName.toLowerCase(), "drawable"));

      // Load the image. We need the cell size to be known to render
      if (width > 0 && height > 0) {

        // Get the default params for this painter
        String params = getString(Utils.toResId(getActivity(), "def_painter_params_%s",
            painterName.toLowerCase(), "string"));

        // See if we already have an ad for the current parameters
        String adKey = String.format("%s|%s|%d|%d", painterName, params, width, height);
        // The key includes the size (for example "Name|params|300|300"), so a new cell size yields
        // new keys, and entries for the old size age out of the LRU.
        Object ad = adCache.get(adKey);

        // An AdLoader value means a render for this key is already under way, so the cell just
        // shows the spinner and no second loader is started.
        if (ad == null || ad instanceof AdLoader) {

          // Display a progress bar and remove any old bitmaps
          holder.preview.setImageBitmap(null);
          holder.progress.setVisibility(View.VISIBLE);

          // Schedule a new rendering task
          if (ad == null) {
            AdLoader adLoader = new AdLoader(getActivity(), adCache, painterImageAdapter);
            adLoader.painterName = painterName;
            adLoader.params = params;
            adLoader.width = width;
            adLoader.height = height;
            adLoader.adKey = adKey;
            // Putting the loader in the cache before starting it means any getView for the same
            // key during the render finds it and waits instead of starting again.
            adCache.put(adKey, adLoader);
            adLoader.start();
          }

        } else {
          // Display ad
          holder.preview.setImageBitmap((Bitmap) ad);
          holder.progress.setVisibility(View.GONE);
        }
      } else {
        // Cell size is yet to be known (i.e. onSizeChanged is not
        // called yet)
        holder.preview.setImageBitmap(null);
        holder.progress.setVisibility(View.VISIBLE);
      }

      return convertView;
    }
  }
}
