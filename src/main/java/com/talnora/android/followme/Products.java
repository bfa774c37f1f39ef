/*
 * Lists products alphabetically in lettered sections, narrowed by an optional category path,
 * search text and bookmark filter. Each resume starts an InitializeListTask. On first launch it
 * loads the language, path, icons and default image, then builds the list off the UI thread
 * through getProductsCursor and setupListAdapter. filterList and the favorites menu run those two
 * steps directly. setupListAdapter records in rowIdMap which list position holds which product,
 * for onItemClick to open ProductDetail. Each row's star button toggles the product's bookmark in
 * UserDatabase.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.SortableListData;
import com.talnora.android.followme.npe.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Products extends TimedSearchableListActivity implements AdapterView.OnItemClickListener, ImageCaching.Delegate, DialogInterface.OnCancelListener  {
	
	/**
	 * Keys of the per-row maps built by createItem and read by ProductListAdapter.
	 */
	public final static String ITEM_TITLE = "title";
	public final static String ITEM_IMAGEURL = "imageUrl";
	public final static String ITEM_ROWID = "rowid";
	public final static String ITEM_EXHIBITORID = "exhibitorId";
	public final static String ITEM_SERVERID = "serverId";
	public final static String ITEM_BOOKMARKED = "bookmarked";
	
	/**
	 * Static, so the icon found by setupDefaultIcon outlives this instance; while null, rows
	 * without an image fall back to defaultProfilePhoto.
	 */
	static String defaultIconUrl = null;
	HashMap<String,View> map = new HashMap<String,View>();
	/**
	 * Maps list positions, section headers included, to product rowids; replaced on every
	 * setupListAdapter call.
	 */
	HashMap<Integer,Long> rowIdMap;
	/**
	 * Set in doInBackground on first launch and passed to Utils.getProductTranslation for each
	 * title.
	 */
	private static String language;
	ArrayList<String> categories;
	static boolean defaultImageCached = false;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	Drawable favoriteSelected;
	Drawable favoriteNotSelected;
	/**
	 * When true, every query is limited to serverIds bookmarked in the user database; flipped from
	 * the options menu.
	 */
	boolean filterFavorites = false;
	
	/**
	 * Holds one cursor row until sorting; sortText is set to the name, so order and sections
	 * follow the product name.
	 */
	private class Product extends SortableListData {
		String rowid;
		String serverId;
		String imageUrl;
		String exhibitorId;
		boolean bookmarked;
		
		public Product(Context ctx) {
			super(ctx);
		}
	}
	
	private InitializeListTask initListTask;
	
    /**
     * Returns the screen for a product link, or null. With category1 to category3, the path is
     * built from those present. Otherwise the category screen opens when any category exists, else
     * the product list when any product exists, else nothing. Example: category1 "Food" alone
     * opens ProductCategories if some row under Food has a level2 name.
     */
    public static Intent handleProductAction(Context ctx, HashMap<String,String> parameters) {
        Intent i = null;
        if (parameters.containsKey("category1")) {
            ArrayList<String> categories = new ArrayList<String>();
            categories.add(parameters.get("category1"));
            if (parameters.containsKey("category2"))
                categories.add(parameters.get("category2"));
            if (parameters.containsKey("category3"))
                categories.add(parameters.get("category3"));
            // A full path of three names has no level below. Otherwise a non-null first value means a
            // deeper level exists, so the category screen opens instead of the product list.
            Cursor c = categories.size() < 3 ? ProductCategories.getCategoriesCursor(ctx, categories) : null;
            if (c != null && c.moveToFirst() && !c.isNull(0))
                i = new Intent(ctx, ProductCategories.class);
            else
                i = new Intent(ctx, Products.class);
            i.putExtra("categories", categories);
        } else {
            if (FMDatabase.queryHasResults(ctx, "SELECT rowId FROM productCategories", null)) {
                i = new Intent(ctx, ProductCategories.class);
            } else {
                // One row is enough to know the product list would not be empty.
                Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 0,1", null);
                if (c.moveToFirst()) {
                    i = new Intent(ctx, Products.class);
                    c.close();
                }
            }
        }
        return i;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Products");
    }
    
	private Cursor getProductsCursor() {
		// The SQL is chosen from three independent switches (category path or none, search text or
		// none, favorites or not), giving eight query variants.
		String constraint = getFilterText();
		Cursor cursor;
		String favoritesFilter = "";
		
		// Turns the bookmarked serverIds into a literal list: ids a and b give "p.serverId
		// IN('a','b')". Rows whose isDeleted is null or 1 are left out.
		if (filterFavorites) {
			Cursor favorites = UserDatabase.getDatabase(this).rawQuery("SELECT" +
					" serverId FROM userProductBookmarks WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
			StringBuilder bookmarks = new StringBuilder();
			bookmarks.append("p.serverId IN(");
			boolean first = true;
			while (favorites.moveToNext()) {
				if (first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				bookmarks.append(favorites.getString(0));
				bookmarks.append('\'');
			}
			bookmarks.append(")");
			favorites.close();
			
			favoritesFilter = bookmarks.toString();
		}
		
		if (categories == null || categories.isEmpty()) {
			if (constraint == null) {
				String query;
				if (filterFavorites) {
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p WHERE " + favoritesFilter + " ORDER BY upper(name)";
				} else {
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p ORDER BY upper(name)";
				}
				cursor = FMDatabase.getDatabase(this).rawQuery(query,null);
			} else {
				String query;
				if (filterFavorites) {
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p WHERE (name LIKE ?"
							+ " OR description LIKE ?) AND " +
							favoritesFilter + " ORDER BY upper(name)";
				} else {
					query = "SELECT rowid as _id, name, image_url, exhibitorId, serverId FROM products p WHERE name LIKE ?"
							+ " OR description LIKE ?" + favoritesFilter + " ORDER BY upper(name)";
				}
				// The search text matches anywhere in name or description: "tea" becomes "%tea%",
				// bound to both placeholders.
				String like = "%" + constraint + "%";
				cursor = FMDatabase.getDatabase(this).rawQuery(query, new String[] {like, like}); 
			}
		} else {
			// One test per picked level, applied to the productCategories rows joined by
			// productId; each piece starts with AND because it follows the join condition.
			String filter = "";
			ArrayList<String> selectionArgs = new ArrayList<String>();
			if (categories.size() >= 1) {
				filter += "AND level1 = ?";
				selectionArgs.add(categories.get(0));
			}
			if (categories.size() >= 2) {
				filter += " AND level2 = ?"; 
				selectionArgs.add(categories.get(1));
			}
			if (categories.size() >= 3) {
				filter += " AND level3 = ?";
				selectionArgs.add(categories.get(2));
			}
			if (constraint == null) {
				String query;
				if (filterFavorites) {
					query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, " +
							"productCategories pc WHERE p.rowId = pc.productId " + filter + " AND " + favoritesFilter + " order by upper(p.name)";
				} else {
					query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, " +
							"productCategories pc WHERE p.rowId = pc.productId " + filter + " order by upper(p.name)";
				}
				cursor = FMDatabase.getDatabase(this).rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()]));
			} else {
				String query;
				if (filterFavorites) {
					query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, " +
							"productCategories pc WHERE p.rowId = pc.productId " + filter + " AND " + 
							"(name LIKE ? OR description LIKE ?) AND " +
							favoritesFilter + " order by upper(p.name)";
				} else {
					query = "SELECT p.rowId as _id, p.name, p.image_url, exhibitorId, p.serverId FROM products p, " +
							"productCategories pc WHERE p.rowId = pc.productId " + filter + " AND " + 
							"(name LIKE ? OR description LIKE ?) order by upper(p.name)";
				}
				String like = "%" + constraint + "%";
				// Appended after the level names because the LIKE placeholders come after the
				// level placeholders in the query text.
				selectionArgs.add(like);
				selectionArgs.add(like);
				cursor = FMDatabase.getDatabase(this).rawQuery(query, selectionArgs.toArray(new String[selectionArgs.size()])); 
			}
		}
		return cursor;
	}
	
	@Override
    public void onResume(){
		super.onResume();
		setupProductsList();
	}
	
	/**
	 * Only the presence of ITEM_BOOKMARKED matters; getView tests it against null, so any value
	 * means bookmarked.
	 */
	public Map<String, String> createItem(String rowid, String title, String imageUrl, 
			String exhibitorId, boolean bookmarked, String serverId) {
		
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
        item.put(ITEM_TITLE, title);
        item.put(ITEM_IMAGEURL, imageUrl);
        item.put(ITEM_EXHIBITORID, exhibitorId);
        if (bookmarked) {
        	item.put(ITEM_BOOKMARKED, "bookmarked");
        }
        item.put(ITEM_SERVERID, serverId);
        return item;
    }
	
	/**
	 * Reads all rows, sorts them, then closes a section and adds it to the SeparatedListAdapter
	 * whenever the next product's section differs. mapPosition starts at 1, leaving 0 for the
	 * first header, and skips one more slot per closed section for the next header. Example:
	 * Apple, Avocado, Banana, with the section changing only at Banana, map Apple 1, Avocado 2,
	 * Banana 4, position 3 being B's header.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor products) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
	    List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
	    int mapPosition = 1;
	    rowIdMap = new HashMap<Integer,Long>();
	    
	    ArrayList<Product> productsList = new ArrayList<Product>();
	    
	    while (products.moveToNext()) {
	        
	        Product product = new Product(this);
	        
	        product.rowid = products.getString(0);
    		product.name = products.getString(1);
    		product.sortText = product.name;
    		product.imageUrl = products.getString(2);
    		product.exhibitorId = products.getString(3);
    		product.serverId = products.getString(4);
    		// One user-database lookup per product.
    		product.bookmarked = UserDatabase.isProductBookmarked(this, product.serverId);
    		
    		productsList.add(product);
	    }
	    // The cursor is closed here, so callers cannot reuse it.
	    products.close();
	    Collections.sort(productsList);
	    
	    resetPreviousSection();
	    
	    // With no products, no section is added and the adapter stays empty.
	    if (!productsList.isEmpty()) {
	    for (Product p : productsList) {
	        
	        currentSection = p.getSection();
	        
	        if (isListItemInNewSection()) {
				adapter.addSection(
						getSectionTitle(), 
						new ProductListAdapter(this, tempList));
				
		        tempList = new LinkedList<Map<String, String>>();
		        mapPosition++;
			}
	        
	        previousSection = currentSection;
	        
	        tempList.add(createItem(p.rowid, p.name, p.imageUrl,
	                p.exhibitorId, p.bookmarked, p.serverId));
	        
	        rowIdMap.put(mapPosition, 
	                Long.parseLong(p.rowid));
	        mapPosition++;
	    }

	    // Adds the last section, which the loop leaves open.
	    adapter.addSection(getSectionTitle(), 
                new ProductListAdapter(this, tempList));
	    }
	    
	    return adapter;
	}

	@Override
	protected void onPause() {
	    super.onPause();
	}

	/**
	 * Adapter for one section: positions are indexes within that section, and getItem returns the
	 * index rather than the row map.
	 */
	private class ProductListAdapter extends BaseAdapter {
        
        private Context ctx;
        private List<Map<String,String>> items;

        public ProductListAdapter(Context ctx, List<Map<String,String>> items) {
            this.ctx = ctx;
            this.items = items;
        }
        
        public int getCount() {
            return items.size();
        }
        public Object getItem(int i) {
            return i;
        }
        public long getItemId(int i) {
            return i;
        }
        
        /**
         * Kept across binds and clicks for setupButtons.
         */
        private ContentDescriptionManager bookmarkButtonCdm;
        private ImageView bookmarkButtonView;
        
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
        	// A recycled view brings its holder in the tag, so the id lookups run only for newly
        	// inflated rows.
        	ListViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(this.ctx).inflate(
                		R.layout.generic_list_row, null);
				
				holder = new ListViewHolder();
				holder.listTitle = view
						.findViewById(R.id.list_complex_title);
				holder.listCaption = view
						.findViewById(R.id.list_complex_caption);
				holder.listImage = view.findViewById(R.id.button2);
				holder.listImage2 = view.findViewById(com.facebook.android.R.id.button);
				
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
            final Map<String, String> map = items.get(position);
           
            ContentDescriptionManager cdm = new ContentDescriptionManager(this.ctx, view);
            
            String title = Utils.getProductTranslation(ctx, "name", map.get(ITEM_TITLE), language, map.get(ITEM_ROWID));
            holder.listTitle.setText(title);
            cdm.add(title);
            cdm.complete();
            
            // Products without an image show the dashboard's products icon found by
            // setupDefaultIcon, or defaultProfilePhoto when there is none.
            if(map.get(ITEM_IMAGEURL) == null){
            	imageLoader.displayImage(defaultIconUrl != null ? defaultIconUrl : defaultProfilePhoto, holder.listImage,options);
        	} else {
            	imageLoader.displayImage(map.get(ITEM_IMAGEURL), holder.listImage,options);
        	}
            
            String subTitleText = null;
            // The caption is the exhibitor's name, looked up by rowid on every bind; no
            // exhibitorId, no matching exhibitor or an empty name hides the caption.
            if (map.get(ITEM_EXHIBITORID) != null) {
                Cursor c = FMDatabase.getDatabase(this.ctx).rawQuery(
                        "SELECT name FROM exhibitors WHERE rowid = ?", 
                        new String[] {map.get(ITEM_EXHIBITORID)});
                if (c.moveToFirst()) {
                	subTitleText = c.getString(0);
                }
                c.close();
            }
            
            if(subTitleText != null && subTitleText.length() > 0){
				holder.listCaption.setText(subTitleText);
				holder.listCaption.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
				// Clearing CENTER_VERTICAL stops the title being centred once a caption is shown.
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				holder.listTitle.setLayoutParams(params);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}
            
            final ImageView button = holder.listImage2;
            	
            	button.setVisibility(View.VISIBLE);
            	
                // The icon follows the map's stored state, which the click handler below keeps in
                // step with the database.
                if (map.get(ITEM_BOOKMARKED) != null) {
                	button.setImageDrawable(favoriteSelected);
                	cdm.addBookmarked();
                    
                } else {
                	button.setImageDrawable(favoriteNotSelected);
                	cdm.addNotBookmarked();
                }
            final View buttonParent = (View)button.getParent();
            if (buttonParent != null) {
               // widen the bookmark button's touch area
               buttonParent.post(new Runnable() {
               public void run() {
                    Rect r = new Rect();
                    button.getHitRect(r);
                    // Widens the hit area by 7 pixels each side; getHitRect gives the button's
                    // rectangle in its parent's coordinates, which is what a TouchDelegate set on
                    // that parent uses.
                    r.right += 7;
                    r.left -= 7;
                    buttonParent.setTouchDelegate(new TouchDelegate(r, button));
                }
                });
            }

            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
            		// Toggles in the database first; setupButtons then re-reads the stored state,
            		// so the icon, spoken message and map follow what was saved.
            		UserDatabase.toggleProductBookmark(ctx, map.get(ITEM_SERVERID));
            		boolean bookmarked = setupButtons(ctx, map.get(ITEM_SERVERID), button);
                	if (bookmarked) {
                		TimedDualPaneActivity.speakText("Product Bookmarked");
                		map.put(ITEM_BOOKMARKED, "true");
                	} else {
                		TimedDualPaneActivity.speakText("Product Unbookmarked");
                		map.remove(ITEM_BOOKMARKED);
                	}
                	// Puts the same, now updated, map back, so the row shows its new state when
                	// next bound.
                	items.set(position, map);
                }
            });
            
            button.setVisibility(View.VISIBLE);
            holder.listImage.setVisibility(View.VISIBLE);
            
            view.setBackgroundColor(Color.TRANSPARENT);
            
            ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
            ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
            
            return view;
        }
        
        /**
         * Sets the icon and accessibility text from the stored state and returns that state. One
         * ContentDescriptionManager is kept for the last tapped button, cleared before each reuse
         * on that button, and made anew for another button.
         */
        public boolean setupButtons(Context ctx, String serverId, ImageView button) {
            boolean bookmarked = false;
            if (bookmarkButtonCdm == null || button != bookmarkButtonView) {
                bookmarkButtonCdm = new ContentDescriptionManager(ctx, button);
                bookmarkButtonView = button;
            } else {
                bookmarkButtonCdm.clear();
            }
            if(UserDatabase.isProductBookmarked(ctx, serverId)) {
            	button.setImageDrawable(favoriteSelected);
                bookmarkButtonCdm.addBookmarked();
                bookmarkButtonCdm.complete();
                button.invalidate();
                bookmarked = true;
            } else {
            	button.setImageDrawable(favoriteNotSelected);
                bookmarkButtonCdm.addNotBookmarked();
                bookmarkButtonCdm.complete();
                button.invalidate();
                bookmarked = false;
            }
            return bookmarked;
        }
    }

	/**
	 * position counts section headers, matching the numbering built in setupListAdapter.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, ProductDetail.class);
	    i.putExtra("id", rowIdMap.get(position));
	    startActivity(i);
	    parent.clearFocus();
	}

	/**
	 * Finds the dashboard's buttonGrid button whose target is products, keeps its image as the
	 * default product icon and asks ImageCaching to cache it. A missing or unparseable dashboard,
	 * or any other exception here, is printed and stops the search. The break leaves only the
	 * inner loop, so a products button in a later grid replaces the URL.
	 */
	private void setupDefaultIcon(){
		
		JSONObject dashboard = null;
		
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?", 
    				new String[] { "dashboard" });
    		
    		if (c.moveToFirst()) {
    			try {
    				dashboard = new JSONObject(c.getString(0));
    			} catch (JSONException e) {
    			}
    		}
    	
    		c.close();
    	
    		try {
    			JSONArray blocks = dashboard.optJSONArray("content");
    			for (int i = 0; i < blocks.length(); i++) {
    				JSONObject block = blocks.optJSONObject(i);
    				if (block.optString("type").equals("buttonGrid")) {
    					JSONArray grid = block.optJSONArray("content");
    					for (int j = 0; j < grid.length(); j++) {
    						JSONObject gridBlock = grid.getJSONObject(j);
    						if (gridBlock.optString("target").equals("products")) {
    							
    							defaultIconUrl = gridBlock.getString("image");
    							
    							ImageCaching.cacheURL(this, defaultIconUrl, this);		
    							break;
    						}
    					}
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
	}
	
    @Override
    public void imageCached(String url) {
    }
   
    @Override
    public void filterList() {
       // Rebuilds on the calling thread, unlike the first load in InitializeListTask.
       setListAdapter(setupListAdapter(getProductsCursor()));
   }
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	// Rebuilt each time, so after supportInvalidateOptionsMenu the star shows the current
    	// filterFavorites.
    	menu.clear();
        MenuItem favorite  = menu.add("Favorite");
        
        if(filterFavorites){
        	favorite.setIcon(Utils.getActionBarFavoriteSelectedDrawable(this));
        } else {
        	favorite.setIcon(Utils.getActionBarFavoriteUnSelectedDrawable(this));
        }
    	MenuItemCompat.setShowAsAction(favorite, MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Matched by title, the same literal added in onPrepareOptionsMenu.
	    if (item.getTitle().equals("Favorite")) {
	    	// Clears the search text so the toggled view is not narrowed by an old search.
	    	resetSearchText();
	    	filterFavorites = !filterFavorites;
            UserDatabase.logAction(this, "Products Bookmark View Toggle", 
                            filterFavorites?"ON":"OFF");
	    	setListAdapter(setupListAdapter(getProductsCursor()));
	    	supportInvalidateOptionsMenu();
	    }
	    return super.onOptionsItemSelected(item);
	}

    private void setupProductsList() {
    	// Title, search hint and empty text are set on the UI thread before the task starts;
    	// onPostExecute later calls firstLaunchComplete.
    	if (isFirstLaunch()) {
	        preInitialization();
	    }
    	
        // Each resume cancels any earlier task and starts a new one, since an AsyncTask instance
        // can be executed only once.
        if (initListTask == null) {
        	initListTask = new InitializeListTask();
        } else {
        	initListTask.cancel(true);
        	initListTask = new InitializeListTask();
        }
        dismissProgressDialog();
        initListTask.execute();
    }

    /**
     * Cancelling during the first launch closes the screen.
     */
    private void cancelListInitialization() {
        dismissProgressDialog();
        if (initListTask != null)
        	initListTask.cancel(true);
        if (isFirstLaunch()) {
            finish();
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        cancelListInitialization();
    }

    private void preInitialization() {
        TextView empty = (TextView) findViewById(android.R.id.empty);
        empty.setText(SyncEngine.localizeString(this, "emptyProducts",
                "There are no products available at this time."));
        String pageTitle = SyncEngine.localizeString(this, "Products");
        actionBar.setTitle(pageTitle);
        setSearchBoxHint(pageTitle);
    }

    /**
     * Builds the adapter in doInBackground; the progress dialog, image loader setup and setting
     * the adapter happen in onPreExecute and onPostExecute on the UI thread.
     */
    private class InitializeListTask extends AsyncTask<Void, Void, ListAdapter> {

    	private String constraint;
    	
        @Override
        public void onPreExecute() {
            // The image loader is set up once per instance, before any row can be bound.
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(Products.this));
            }
            showProgressDialog(Products.this);
            constraint = getFilterText();
        }

        @Override
        protected ListAdapter doInBackground(Void... voids) {
            if (isFirstLaunch()) {
                language = ShellUtils.getSharedPreferences(Products.this, "Prefs", Context.MODE_PRIVATE)
                        .getString("language", null);
                
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.containsKey("categories")) {
                        // Without the extra, categories stays null, which getProductsCursor treats
                        // as no path.
                        categories = extras.getStringArrayList("categories");
                    }
                }
                
                favoriteSelected = getResources().getDrawable(R.drawable.favorite_selected);
                favoriteNotSelected = getResources().getDrawable(R.drawable.favorite);
                
                setupDefaultIcon();
                
                // The gray basket drawable goes into the display options used for every row image.
                options = ListUtils.getListDisplayImageOptions(R.drawable.sbasket_gray);
            }
            
            return setupListAdapter(getProductsCursor());
        }

        @Override
        public void onPostExecute(ListAdapter adapter) {
            dismissProgressDialog();
            setListAdapter(adapter);
            // The click listener is set once an adapter exists, and firstLaunchComplete ends the
            // first-launch setup.
            setOnItemClickListener(Products.this);
            firstLaunchComplete();

        }
    }

}
