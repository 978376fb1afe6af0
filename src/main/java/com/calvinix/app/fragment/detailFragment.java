/*
 * Shows one catalogue section as a grid of book cards, scraped page by page from the site's HTML.
 * onCreateView builds the grid, and if no books are held yet it starts AsyncTaskHelper to fetch
 * the first page. The task's background step downloads and parses the page into parallel lists,
 * and its UI step turns those lists into RecyclerItem rows. Scrolling to the end triggers the
 * adapter's load-more callback, which adds a null loading row and runs the task again for the next
 * page. The page counters, the error text and listItems are shared between the fragment, the
 * callback and both halves of the task.
 */
package com.calvinix.app.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.MainActivity;
import com.calvinix.app.R;
import com.calvinix.app.adapter.RecyclerAdapterBooks;
import com.calvinix.app.adapter.RecyclerItem;
import com.calvinix.app.helper.Navigator;
import com.calvinix.app.helper.Util;
import com.crashlytics.android.Crashlytics;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.internal.http2.ConnectionShutdownException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class detailFragment extends Fragment {
	/**
	 * Total number of pages in the section, read from the last pagination button on the first
	 * load; it stays 1 when no button is found.
	 */
	private int page = 1;
	/**
	 * Last page requested; it is raised before each later load and lowered again when that load
	 * brings no books.
	 */
	private int currentPage = 1;
	private String razdel, title;
	private SharedPreferences pm;
	private RecyclerView listRazdel;
	/**
	 * Message from the latest load; it is set on the background thread and read in onPostExecute
	 * to decide whether to show a toast.
	 */
	private String http, error = "";
	private TextView numberProgressBar;
	/**
	 * Set by the first-page load; true when the section has no usable pagination, which stops
	 * further load-more requests.
	 */
	private Boolean onepage;
	private FragmentActivity content;
	private RelativeLayout gifImageView;
	private RecyclerAdapterBooks mAdapter2;
	/**
	 * Rows shown by the adapter; it lives on the fragment, so it outlasts view recreation and lets
	 * onCreateView reuse the rows without fetching again.
	 */
	private final List<RecyclerItem> listItems = new ArrayList<>();
	// Turns a site-relative link into an absolute one
	private String changeUrl(String res){
		String url = res.trim();
		if (!url.startsWith("http")){
			if (url.startsWith("/") && !url.startsWith("//")){
				url = "https://m.knigavuhe.ru" + url;
			} else if (url.startsWith("//")){
				url = "https://m.knigavuhe.ru" + url.replace("//", "/");
			}
		}
		return url;
	}
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Expects the activity's menu to hold the report item already; findItem returns null if it
		// does not.
		MenuItem item = menu.findItem(R.id.report);
		item.setVisible(true);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_detail, container, false);
		content = getActivity();
		if (content != null) {
			pm = PreferenceManager.getDefaultSharedPreferences(content);
		}
		Bundle args = getArguments();
		if (args != null) {
			http = args.getString("href");
			title = args.getString("title");
			try {
				razdel = args.getString("razdel");
			} catch (Exception e) {
			}
			if (content != null) {
				content.setTitle(title);
			}
		}
		// The activity is used here without a null check, unlike the lines above.
		FragmentManager fm = content.getSupportFragmentManager();
		numberProgressBar = view.findViewById(R.id.progressBarJurnal);
		gifImageView = view.findViewById(R.id.animeDeatil);
		int columns = 1;
		listRazdel = view.findViewById(R.id.detail_razdel);
		if (pm != null) {
			// The column preference is stored as a string; -1, or automatic detection being on,
			// means the count comes from the screen width.
			columns = Integer.parseInt(pm.getString("grid_columns", "-1"));
			boolean autodetect = pm.getBoolean("grid_columns_automatic_detection", true);
			if (columns == -1 || autodetect) {
				columns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
			}
		} else {
			columns = Util.getInstance().getGridColumnSizeFromWidth(getActivity());
		}
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		listRazdel.setLayoutManager(layoutManager);
		listRazdel.setHasFixedSize(true);
		mAdapter2 = new RecyclerAdapterBooks(listRazdel, 5, content, fm);
		// Loads the next page only when books are shown, more pages remain, and the first load
		// found a multi-page section. The null row added here is the loading row that
		// onPostExecute removes.
		mAdapter2.setOnLoadMoreListener(() -> {
			if (listItems.size() > 0 && currentPage < page && page > 1 && !onepage) {
				currentPage++;
					listItems.add(null);
					mAdapter2.setSample(listItems);
					new detailFragment.AsyncTaskHelper().execute();
			}
		});
		listRazdel.setAdapter(mAdapter2);
		// A fresh fragment fetches page one; a recreated view shows the rows it already has and
		// hides both loading indicators.
		if (listItems.size() == 0) {
			new detailFragment.AsyncTaskHelper().execute();
		} else {
			mAdapter2.setSample(listItems);
			if (gifImageView != null) {
				if (gifImageView.getVisibility() == View.VISIBLE) {
					gifImageView.setVisibility(View.GONE);
				}
			}
			if (numberProgressBar != null) {
				if (numberProgressBar.getVisibility() == View.VISIBLE) {
					numberProgressBar.setVisibility(View.GONE);
				}
			}
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity host = (MainActivity) getActivity();
		if (host != null) {
			host.setColorToBars();
		}
		// A change to the dark_theme preference since the activity read it restarts the app so the
		// new theme takes effect.
		if (pm != null) {
			boolean newTheme = pm.getBoolean("dark_theme", false);
			if (MainActivity.darkTheme != newTheme) {
				Util.getInstance().restartApp(getContext());
			}
		}
		if (getActivity()!=null) {
			getActivity().setTitle(title);
		}
	}

	@SuppressLint("StaticFieldLeak")
	class AsyncTaskHelper extends AsyncTask<String, Void, ArrayList<String>> {
		private final ArrayList<String> arrayHref = new ArrayList<>();
		private final ArrayList<String> arrayTitle = new ArrayList<>();
		private final ArrayList<String> arrayHrefImage = new ArrayList<>();
		private final ArrayList<String> arrayAutor = new ArrayList<>();
		private final ArrayList<String> arrayAutorHref = new ArrayList<>();
		private final ArrayList<String> arrayAutor2 = new ArrayList<>();
		private final ArrayList<String> arrayAutor2Href = new ArrayList<>();
		private final ArrayList<String> arrayDeklamator = new ArrayList<>();
		private final ArrayList<String> arrayDeklamator2 = new ArrayList<>();
		private final ArrayList<String> arrayDeklamatorHref = new ArrayList<>();
		private final ArrayList<String> arrayDeklamator2Href = new ArrayList<>();
		private final ArrayList<String> arrayId = new ArrayList<>();
		private final ArrayList<String> arrayTime = new ArrayList<>();
		private final ArrayList<String> arrayPlus = new ArrayList<>();
		private final Navigator nav = Navigator.getInstance(content);
		private Element link = null;
		private String html = null;
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			// Each load reports only its own error.
			error = "";
			// A relative href from the arguments is made absolute once, and the field keeps the
			// new value for later pages.
			if (http.startsWith("/")) {
				http = "https://m.knigavuhe.ru" + http;
			}
			String url = http.trim();
			// Later pages are addressed as "<url>/<page>/"
			if (currentPage > 1 && page > 1) {
				if (currentPage <= page) {
					url = url + "/" + currentPage + "/";
				}
			}	try {
				html = nav.get(url);
				if (html == null || html.isEmpty()) {
					error = content.getResources().getString(R.string.error_inte);
					return arrayTitle;
				}
			} catch (SocketTimeoutException | HttpStatusException | UnknownHostException | ConnectException | ConnectionShutdownException e) {
				Crashlytics.logException(e);
				Crashlytics.setString("TITLE", http);
				error = content.getResources().getString(R.string.error_inte);
				return arrayTitle;
			} catch (Exception ex){
				Crashlytics.logException(ex);
				Crashlytics.setString("TITLE", http);
				error = content.getResources().getString(R.string.error_crach);
				return arrayTitle;
			}
			try {
				Document documentContent = Jsoup.parse(html);
				// A missing content block or a parse failure leaves link null, which is reported
				// as a connection error below.
				link = documentContent.select("div.page_content").first();
			} catch (Exception ignored){ }
			if (link == null){
				error = content.getResources().getString(R.string.error_inte);
				return arrayTitle;
			}
			// Pagination is read only on the very first load; the text of the last button is taken
			// as the total page count, e.g. "12" gives page = 12.
			if (page == 1 && currentPage == 1) {
				try {
					Element pageBtns = link.select("div.pn_page_buttons > a").last();
					if (pageBtns!=null) {
						String lastPageText = pageBtns.text();
						if (lastPageText != null && !lastPageText.isEmpty()) {
							onepage = false;
							lastPageText = lastPageText.trim();
							page = Integer.parseInt(lastPageText);
						} else {
							onepage = true;
						}
					} else {
						onepage = true;
						page = 1;
					}
				} catch (NumberFormatException | NullPointerException e){
					onepage = true;
					page = 1;
				} catch (Exception ex){
					Crashlytics.logException(ex);
					Crashlytics.setString("TITLE", http);
					error = content.getResources().getString(R.string.error_crach);
					return arrayTitle;
				}
			}
			try {
				// If the books container is missing, first() gives null and the outer catch
				// reports the no-new-books message, keeping the rows parsed so far.
				for (Element row : link.select("div#books_list").first().select("div.bookitem")) {
					try { arrayId.add(row.attr("id").trim());} catch (Exception e) { }
					try { arrayTitle.add(row.select("a.bookitem_name").first().text()); } catch (Exception e) { arrayTitle.add(""); }
					try { String href = "";
						href = row.select("a.bookitem_name").first().attr("href");
						if (href!=null && !href.isEmpty()) {
							arrayHref.add(changeUrl(href));
						} else {
							arrayHref.add("");
						}
					} catch (Exception e) { arrayHref.add(""); }
					try { arrayHrefImage.add(row.select("img.bookitem_cover_img").first().attr("src")); } catch (Exception e) { arrayHrefImage.add(""); }
					try {
						// The first metadata block holds up to two author links. With one link the
						// second author is padded with "" before the loop; with none, all four
						// lists get ""; links past the second are ignored.
						Elements authorLinks =  row.select("div.bookitem_meta_block").first().select("a");
						int linkIndex=0;
						if (authorLinks.size()==1){
							arrayAutor2.add("");
							arrayAutor2Href.add("");
						}
						if (authorLinks.size()==0){
							arrayAutor.add("");
							arrayAutorHref.add("");
							arrayAutor2.add("");
							arrayAutor2Href.add("");
						} else {
							for (Element aut : authorLinks){
								if (linkIndex == 0) {
									arrayAutor.add(aut.text());
									try {
										arrayAutorHref.add(changeUrl(aut.attr("href")));
									} catch (Exception e){ arrayAutorHref.add(""); }
								} else if (linkIndex == 1) {
									String aut1 = aut.text();
									arrayAutor2.add(aut1);
									try {
										arrayAutor2Href.add(changeUrl(aut.attr("href")));
									} catch (Exception ignored){ arrayAutor2Href.add(""); }
								}
								linkIndex++;
							}
						}
					} catch (Exception e) {
						arrayAutor.add("");
						arrayAutorHref.add("");
						arrayAutor2.add("");
						arrayAutor2Href.add("");
					}
					try {
						// The second metadata block holds the readers and is filled the same way
						// as the authors; if the block is absent, get(1) throws and all four
						// reader lists get "".
						Elements readerLinks =  row.select("div.bookitem_meta_block").get(1).select("a");
						int linkIndex=0;
						if (readerLinks.size()==1){
							arrayDeklamator2.add("");
							arrayDeklamator2Href.add("");
						}
						if (readerLinks.size()==0){
							arrayDeklamator2.add("");
							arrayDeklamator2Href.add("");
							arrayDeklamator.add("");
							arrayDeklamatorHref.add("");
						} else {
							for (Element aut : readerLinks){
								if (linkIndex == 0) {
									arrayDeklamator.add(aut.text());
									try {
										arrayDeklamatorHref.add(changeUrl(aut.attr("href")));
									} catch (Exception e){ arrayDeklamatorHref.add(""); }
								} else if (linkIndex == 1) {
									String aut1 = aut.text();
									arrayDeklamator2.add(aut1);
									try {
										arrayDeklamator2Href.add(changeUrl(aut.attr("href")));
									} catch (Exception ignored){ arrayDeklamator2Href.add(""); }
								}
								linkIndex++;
							}
						}
					} catch (Exception e) {
						arrayDeklamator2.add("");
						arrayDeklamator.add("");
						arrayDeklamator2Href.add("");
						arrayDeklamatorHref.add("");
					}
					try {
						// The duration comes from the span in the third metadata block, or "" when
						// that block is missing.
						String time = row.select("div.bookitem_meta_block").get(2).select("span.bookitem_meta_time").text();
						arrayTime.add(time);
					} catch (Exception e)
					{
						arrayTime.add("");
					}
					// The comments label defaults to "0"; text holding the excluded substring also
					// becomes "0", and a "k" suffix is expanded, so "3k" becomes "3000".
					String plus = "0";
					try {
						 plus = row.select("span.bookitem_meta_label_comments").first().text();
					} catch (Exception ignored) {}
					try {
						if (plus!=null && !plus.isEmpty()&& !plus.contains("ком")) {
							plus = plus.replace("k", "000");
						} else {
							plus = "0";
						}
						arrayPlus.add(plus);
					} catch (Exception e){
						arrayPlus.add("0");
					}
				}
			} catch (Exception ex){
				error = content.getResources().getString(R.string.no_new_book);
				Crashlytics.logException(ex);
				Crashlytics.setString("TITLE", http);
				return arrayTitle;
			}
			return arrayTitle;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Runs on the UI thread after each load, first page or later, and restores the title
			// in case another screen changed it meanwhile.
			if (content != null) {
				content.setTitle(title);
			}
			if (gifImageView!=null) {
				if (gifImageView.getVisibility() == View.VISIBLE) {
					gifImageView.setVisibility(View.GONE);
				}
			}
			// Unlike gifImageView, this view is used without a null check.
			if (numberProgressBar.getVisibility()==View.VISIBLE){
				numberProgressBar.setVisibility(View.GONE);
			}
			// Any error from the background step is shown as a centred toast with red text; the
			// text view lookup is guarded because a toast may have no default message view.
			if (error!=null && !error.equals("")) {
				final Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				try {
					TextView v = toast.getView().findViewById(android.R.id.message);
					if (v != null) v.setTextColor(Color.RED);
				} catch (Exception ignored) {}
				toast.show();
			}
			// A later page replaces the loading row. After the removal, the row's old index equals
			// the new list size, e.g. with 20 books plus the row, index 20 is removed and
			// notified. A later page with no books is asked for again on the next scroll.
			if (currentPage > 1) {
				if (arrayTitle.size() == 0) currentPage--;
				if (listItems.size() > 0) {
					listItems.remove(listItems.size() - 1);
				}
				mAdapter2.notifyItemRemoved(listItems.size());
				// Each parsed book that is kept is appended and announced one insert at a time, so
				// existing rows keep their positions; a row that fails to build is logged and
				// skipped.
				for (int i = 0; i < arrayTitle.size(); i++) {
					try {
						// Books by these narrators/authors are not shown
						if(arrayDeklamator.get(i).contains("Гринцевич") || arrayDeklamator.get(i).contains("Оргин") || arrayAutor.get(i).contains("Кароль")){
							continue;
						}
						listItems.add(new RecyclerItem(arrayPlus.get(i), arrayTime.get(i), arrayAutorHref.get(i), arrayAutor2Href.get(i), arrayDeklamatorHref.get(i), arrayDeklamator2Href.get(i), arrayId.get(i), razdel, http, arrayAutor.get(i), arrayAutor2.get(i), "", arrayDeklamator.get(i), arrayDeklamator2.get(i), arrayHrefImage.get(i), arrayHref.get(i), arrayTitle.get(i)));
					} catch (Exception ex) {
						Crashlytics.logException(ex);
						continue;
					}
					try {
						mAdapter2.notifyItemInserted(listItems.size() - 1);
					} catch (Exception ignored) {}
				}
				// Clears the adapter's loading flag so that the next scroll to the end can request
				// another page.
				mAdapter2.setLoaded();
			} else if (arrayTitle.size() > 0) {
				for (int i = 0; i < arrayTitle.size(); i++) {
					try {
						// Books by these narrators/authors are not shown
						if(arrayDeklamator.get(i).contains("Гринцевич") || arrayDeklamator.get(i).contains("Оргин") || arrayAutor.get(i).contains("Кароль")){
							continue;
						}
						listItems.add(new RecyclerItem(arrayPlus.get(i), arrayTime.get(i), arrayAutorHref.get(i), arrayAutor2Href.get(i), arrayDeklamatorHref.get(i), arrayDeklamator2Href.get(i), arrayId.get(i), razdel, http, arrayAutor.get(i), arrayAutor2.get(i), "", arrayDeklamator.get(i), arrayDeklamator2.get(i), arrayHrefImage.get(i), arrayHref.get(i), arrayTitle.get(i)));
					} catch (Exception ex) {
						Crashlytics.logException(ex);
						continue;
					}
					try {
						mAdapter2.notifyItemInserted(listItems.size() - 1);
					} catch (Exception ignored) {}
				}
				// The first page hands the whole list to the adapter and attaches it again, so the
				// grid shows the new rows.
				mAdapter2.setSample(listItems);
				listRazdel.setAdapter(mAdapter2);
			} else if (error == null || error.isEmpty()) {
				// An empty result with no message shown above shows the connection error.
				error = content.getResources().getString(R.string.error_inte);
				final Toast toast = Toast.makeText(content, error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				try {
					TextView v = toast.getView().findViewById(android.R.id.message);
					if (v != null) v.setTextColor(Color.RED);
				} catch (Exception ignored) {}
				toast.show();
			}
		}
	}
}
