/*
 * Shows a grid of painting previews and opens the wallpaper screen for the one tapped.
 * RefresherTask loads the list of painter-and-params specs, either from a remote gzip file or from
 * a local copy, and hands it to the adapter. For each cell the adapter looks up the preview in an
 * LruCache keyed by painter, params and cell size, and starts an AdLoader to render it when it is
 * absent. Cell size comes from the preview views' size-change callback, and onResume decides
 * whether the stored list is old enough to force a remote download.
 */
package com.brilavio.brashpad.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.badlogic.gdx.math.RandomXS128;
import com.brilavio.brashpad.R;
import com.brilavio.brashpad.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.GZIPInputStream;

public class GalleryFragment extends Fragment {
	/**
	 * Holds the time in milliseconds of the last successful remote download, which onResume
	 * compares with the configured maximum age.
	 */
	private static final String GALLERY_UPDATED_PREF = "gallery_updated";

	private PainterImageAdapter painterImageAdapter;
	private GridView paintersGrid;
	private ProgressBar loadingProgress;
	private RefresherTask refresherTask;
	private SharedPreferences prefs;
	@SuppressWarnings("deprecation")
    private LruCache<String, Object> adCache;
	private OnSizeChangedListener onSizeChangedListener;
	/**
	 * Preview size last reported by a cell; it stays zero until the first layout, and until then
	 * cells show only a progress bar.
	 */
	private int curWidth;
	private int curHeight;
	private AdapterView.OnItemClickListener onItemClickListener;
	/**
	 * Painter names from R.array.painters; gallery entries that name any other painter are dropped
	 * on load.
	 */
	private HashSet<String> allPainters;

	/**
	 * Stored in each cell's tag so that recycled views skip the findViewById calls.
	 */
	private static class ViewHolder {
		WidthSquareView preview;
		ProgressBar progress;
	}

	private static class PaintingSpec {
		String painterName;
		String params;
	}

	private class PainterImageAdapter extends BaseAdapter {

		private PaintingSpec[] specs;

		public void setPaintingSpecs(PaintingSpec[] specs) {
			this.specs = specs;
		}

		public PaintingSpec[] getPaintingSpecs() {
			return specs;
		}

		@Override
		public int getCount() {
			return specs == null ? 0 : specs.length;
		}

		@Override
		public Object getItem(int position) {
			return specs[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PaintingSpec spec = specs[position];
			final int width = curWidth;
			final int height = curHeight;
			final ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getActivity()
						.getLayoutInflater()
						.inflate(R.layout.gallery_painting,
								parent, false);
				viewHolder = new ViewHolder();
				viewHolder.preview = (WidthSquareView) convertView
						.findViewById(R.id.preview);
				viewHolder.progress = (ProgressBar) convertView
						.findViewById(R.id.render_progress);
				convertView.setTag(viewHolder);
				viewHolder.preview
						.setOnSizeChangedListener(onSizeChangedListener);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// For example, painter Zero with params a=1 in a 300x300 cell gives the key
			// Zero|a=1|300|300, so a size change creates new entries instead of reusing old
			// bitmaps.
			if (width > 0 && height > 0) {
				final String adKey = String.format("%s|%s|%d|%d",
						spec.painterName, spec.params, width, height);
				final Object ad = adCache.get(adKey);
				// A null entry means nothing is rendering yet, so a loader is created and stored
				// as a placeholder before it starts; an AdLoader entry means rendering is under
				// way, and only the spinner is shown.
				if (ad == null || ad instanceof AdLoader) {
					viewHolder.preview.setImageBitmap(null);
					viewHolder.progress.setVisibility(View.VISIBLE);
					if (ad == null) {
						// The loader notifies the grid's adapter once its bitmap is stored, which
						// redraws this cell from the cache.
						AdLoader adLoader = new AdLoader(getActivity(),
								adCache, (PainterImageAdapter) paintersGrid
										.getAdapter());
						adLoader.painterName = spec.painterName;
						adLoader.params = spec.params;
						adLoader.width = width;
						adLoader.height = height;
						adLoader.adKey = adKey;
						adCache.put(adKey, adLoader);
						adLoader.start();
					}
				} else {
					viewHolder.preview.setImageBitmap((Bitmap) ad);
					viewHolder.progress.setVisibility(View.GONE);
				}
			} else {
				viewHolder.preview.setImageBitmap(null);
				viewHolder.progress.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Refreshes the gallery.
	 */
	private class RefresherTask extends
			AsyncTask<Boolean, Void, PaintingSpec[]> {

		private static final String GALLERY_FILE = "gallery";

		public RefresherTask() {
		}

		@Override
		protected void onPreExecute() {
			loadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected PaintingSpec[] doInBackground(Boolean... params) {
			PaintingSpec[] specs = null;
			boolean forceRemoteLoad = params[0];
			File galleryFile = new File(getActivity().getFilesDir(),
					GALLERY_FILE);
			RandomXS128 rnd = new RandomXS128();
			// A unique temp name lets remoteLoad write the new list before renaming it over
			// galleryFile.
			File tmpGalleryFile = new File(getActivity().getFilesDir(), "tmp"
					+ rnd.nextLong(Long.MAX_VALUE) + new Date().getTime());

			// First always attempt remote load if necessary
			if (forceRemoteLoad) {
				Log.d("forceRemoteLoad", "");
				specs = remoteLoad(galleryFile, tmpGalleryFile);
			}

			// If we still haven't loaded specs, try loading the
			// local file.
			if (specs == null)
				try {
					// A missing gallery file throws FileNotFoundException, which is an
					// IOException, so specs stays null and the remote fallback below runs.
					try (InputStream in = new FileInputStream(galleryFile)) {
						specs = loadGalleryDB(in);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			// Fall back to a remote load only if one wasn't attempted
			// already.
			if (specs == null && !forceRemoteLoad) {
				Log.d("local SHITT", "");
				specs = remoteLoad(galleryFile, tmpGalleryFile);
			}

			return specs;
		}

		/**
		 * Writes one name:params line per spec, the same format that loadGalleryDB reads back.
		 */
		private void saveGalleryDB(PaintingSpec[] specs, OutputStream stream)
				throws IOException {
			final OutputStreamWriter writer = new OutputStreamWriter(stream,
					Utils.UTF8);
			for (final PaintingSpec spec : specs) {
				writer.write(spec.painterName);
				writer.write(':');
				writer.write(spec.params);
				writer.write('\n');
			}
			writer.flush();
		}

		/**
		 * Each trimmed, non-empty line is split at its first colon, so " Zero : a=1,b=2 " gives
		 * painter Zero with params a=1,b=2, kept only if Zero is a known painter; the params may
		 * contain further colons.
		 */
		private PaintingSpec[] loadGalleryDB(InputStream stream)
				throws IOException {
			final ArrayList<PaintingSpec> specs = new ArrayList<>();
			final BufferedReader reader = new BufferedReader(
					new InputStreamReader(stream, Utils.UTF8));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if ("".equals(line))
					continue;
				int colonIndex = line.indexOf(':');
				// A line without a colon names no painter and is skipped.
				if (colonIndex < 0)
					continue;
				final String painterName = line.substring(0, colonIndex).trim();
				if (allPainters.contains(painterName)) {
					final PaintingSpec spec = new PaintingSpec();
					spec.painterName = painterName;
					spec.params = line.substring(colonIndex + 1).trim();
					specs.add(spec);
				}
			}
			return specs.toArray(new PaintingSpec[specs.size()]);
		}

		@SuppressLint("CommitPrefEdits")
		private PaintingSpec[] remoteLoad(File galleryFile, File tmpGalleryFile) {
			PaintingSpec[] specs = null;
			try {
			    String url = getString(R.string.config_gallery_url);
				HttpURLConnection conn = (HttpURLConnection) new URL(
						url).openConnection();
				try (InputStream in = new GZIPInputStream(conn.getInputStream())) {
					specs = loadGalleryDB(in);
				}
				try {
					try (OutputStream out = new FileOutputStream(tmpGalleryFile)) {
						saveGalleryDB(specs, out);
					}
					tmpGalleryFile.renameTo(galleryFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// commit() writes synchronously; this code runs on the task's background thread,
				// not on the UI thread.
				prefs.edit()
						.putLong(GALLERY_UPDATED_PREF, new Date().getTime())
						.commit();
			} catch (IOException e) {
				e.printStackTrace();
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(),
								getString(R.string.downloading_gallery_failed),
								Toast.LENGTH_LONG).show();
					}
				});
			}

			return specs;
		}

		@Override
		protected void onPostExecute(final PaintingSpec[] specs) {
			// A null result leaves the adapter with a count of zero; clearing refresherTask lets
			// doRefresh start a new task.
			painterImageAdapter.setPaintingSpecs(specs);
			painterImageAdapter.notifyDataSetChanged();
			loadingProgress.setVisibility(View.GONE);
			refresherTask = null;
		}
	}

	@SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		allPainters = new HashSet<>();
		Collections.addAll(allPainters, getResources().getStringArray(R.array.painters));

		prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		painterImageAdapter = new PainterImageAdapter();
		Point screenSize = new Point();
		Utils.getScreenSize(getActivity(), screenSize);
		// Leaves room for three full-screen ARGB_8888 bitmaps, counted in bytes; for a 1080x1920
		// screen that is 1080*1920*4*3 = 24,883,200.
		int minCacheSize = Math.round(screenSize.x * screenSize.y * 4 * 3.0f);

		// Create the cache
		adCache = new LruCache<String, Object>(minCacheSize) {
			@Override
			protected int sizeOf(String key, Object value) {
				if (value instanceof Bitmap)
					return ((Bitmap) value).getByteCount();

				// A placeholder for a painting that is not yet generated
				// is counted as width * height * 4, the size of the
				// finished ARGB_8888 bitmap.
				final AdLoader adLoader = (AdLoader) value;
				return adLoader.width * adLoader.height * 4;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Object oldValue, Object newValue) {
				// Runs on eviction, replacement and removal alike, so any pending loader that
				// leaves the cache is cancelled and stops rendering a preview that is no longer
				// wanted.
				if (oldValue instanceof AdLoader)
					((AdLoader) oldValue).cancel();
			}
		};


		// Set our size change handler
		onSizeChangedListener = new OnSizeChangedListener() {
			@Override
			public void onSizeChanged(View v, int w, int h, int oldw, int oldh) {
				// One cell's new size becomes the size for all cells, and the redraw makes getView
				// request previews at that size.
				curWidth = w;
				curHeight = h;
				painterImageAdapter.notifyDataSetChanged();
			}
		};

		// Set our item click handler
		onItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PaintingSpec spec = (PaintingSpec) painterImageAdapter
						.getItem(position);
				Intent wpIntent = new Intent(getActivity(),
						WallpaperActivity.class);
				wpIntent.putExtra("painter", spec.painterName);
				wpIntent.putExtra("params", spec.params);
				startActivity(wpIntent);
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_gallery, container,
				false);
		loadingProgress = (ProgressBar) rootView
				.findViewById(R.id.loading_progress);
		paintersGrid = (GridView) rootView.findViewById(R.id.painters_grid);
		paintersGrid.setAdapter(painterImageAdapter);
		paintersGrid.setOnItemClickListener(onItemClickListener);
		return rootView;
	}

	/**
	 * Only one refresh runs at a time; a call made while a task is in progress is ignored.
	 */
	public void doRefresh(boolean forceRemoteLoad) {
		if (refresherTask == null) {
			refresherTask = new RefresherTask();
			refresherTask.execute(forceRemoteLoad);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Perform automatic reload if the interval is exceeded.
		final int maxAge = getResources().getInteger(
				R.integer.config_gallery_max_age) * 60 * 1000;
		final long saveTime = prefs.getLong(GALLERY_UPDATED_PREF, 0);
		if (new Date().getTime() - saveTime > maxAge)
			doRefresh(true);

		// Otherwise we load from cache only if necessary
		else if (painterImageAdapter.getPaintingSpecs() == null)
			doRefresh(false);

		// Redraws the cells so that any preview no longer in the cache is requested again.
		painterImageAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		loadingProgress.setVisibility(View.GONE);

		if (refresherTask != null) {
			// A cancelled task never reaches onPostExecute, so setting the field to null here is
			// what lets onResume start a new task.
			refresherTask.cancel(true);
			refresherTask = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Evicting everything drops the bitmaps and, through entryRemoved, cancels every loader
		// that is still rendering.
		adCache.evictAll();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    // When the fragment becomes visible it is handed to the activity as its refresh target;
	    // when hidden, null is passed instead.
	    if (getActivity() instanceof BrashpadActivity) {
	        BrashpadActivity brashpadActivity = (BrashpadActivity) getActivity();
	        brashpadActivity.enableRefresh(isVisibleToUser ? this : null);
	    }
	}
}
