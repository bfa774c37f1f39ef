package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.npe.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class PremiumDocumentDetail extends FMTemplateTheme {
	
	Handler handler = new Handler();
	/**
	 * The activity itself, so anonymous listeners can reach a Context where `this` would mean the
	 * listener.
	 */
	Context ctx = this;
	/**
	 * Cursor over this document's row, opened by the background task and left open so the link
	 * handler can read webUrl from it later.
	 */
	Cursor c;
	long documentId;
	String resourceName;
	/**
	 * sku and serverId both come from the serverId column; sku is the product id handed to
	 * billing.
	 */
	String name, price, sku, downloadUrl, serverId;

	boolean purchased;//is the document already purchased?
	float correctPrice;//The price amount for the document.
	
	/**
	 * Returns null when no premiumDocuments row has the serverId given as the "premiumDocument"
	 * parameter; otherwise an Intent carrying that row's rowid under "id".
	 */
	public static Intent handlePremiumDocumentAction(Context context, HashMap<String,String> parameters) {
		Cursor c = FMDatabase.getDatabase(context).rawQuery("SELECT rowid FROM premiumDocuments WHERE serverId = ?", new String[] { parameters.get("premiumDocument") });
		
		if (!c.moveToFirst()) {
			return null;
		} else {
			Intent i = new Intent(context, PremiumDocumentDetail.class);
			i.putExtra("id", c.getLong(0));
			c.close();
			return i;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "premiumDocument");
	
		// The Intent must carry a long "id" holding the premiumDocuments rowid, as built by
		// handlePremiumDocumentAction.
		documentId = getIntent().getExtras().getLong("id");

	    // Billing is started and the completion handler registered here, before any purchase can
	    // be requested, so the result message reaches mTransactionHandler.
	    startService(new Intent(ctx, BillingService.class));
	    BillingHelper.setCompletedHandler(mTransactionHandler);

		actionBar.setTitle(SyncEngine.localizeString(this, "Premium Document"));
	}

	@Override
	public void gotTemplate(Template template) {
		// Stored before the task starts, because ParsePremiumDocument and assignAttribute write
		// into tpl.
		tpl = template;
		
		new ParsePremiumDocument().execute();
	}
	
	private class ParsePremiumDocument extends AsyncTask<Void, Void, Void> {
    	
    	@Override
    	protected Void doInBackground(Void... voids) {
    		
    		final String title = SyncEngine.localizeString(context, "Premium Document");
    		
    		// The string is localized in the background, but the action bar is only touched on the
    		// UI thread.
    		runOnUiThread(new Runnable() {
    			public void run() {
    	    		actionBar.setTitle(title);
    			}
    		});
		
    		// Later reads go by position: 0 serverId, 1 name, 2 price, 3 date, 4 pageCount, 5
    		// thumbnailUrl, 6 resourceName, 7 webUrl, 8 description.
    		c = FMDatabase.getDatabase(context).rawQuery("SELECT serverId, name, price, date, pageCount, thumbnailUrl, resourceName, webUrl, description FROM premiumDocuments WHERE rowid = ?", new String[] {Long.toString(documentId)});
    		
			c.moveToFirst();
			
			name = c.getString(1);

			// The date column holds seconds and Date wants milliseconds, so 1500000000 becomes
			// 1500000000000.
			Date date = new Date(c.getLong(3) * 1000);				
	    	SimpleDateFormat dateFormat = Utils.getDateFormat(context);
	    	String dateString = dateFormat.format(date);
	    	
	    	if (!c.isNull(2)) {
	    		// The dollar sign is dropped so Float can parse it: "$12.99" becomes "12.99" and
	    		// then 12.99f. A NULL price becomes "0.00", which leads to the free-document
	    		// branch.
	    		price = c.getString(2).replace("$", "");
	    	} else {
	    		price = "0.00";
	    	}
	    	
	    	resourceName = c.getString(6);
	    	correctPrice = new Float(price);
	    	sku = c.getString(0);
	    	
	    	// This URL also serves as the key into userPremiumDownloads and is the link sent in
	    	// the e-mail.
	    	downloadUrl = "http://files.example/" + SyncEngine.abbreviation(context) + "/premiumdocs/" + c.getString(c.getColumnIndex("resourceName"));
			serverId = c.getString(0);
			// True when userPremiumDocuments has any order row for this product id.
			purchased = determineIfPurchased(serverId);
			
			UserDatabase.logAction(ctx, "Viewed Premium Document", serverId);
			
			// The thumbnail is used only when present and non-empty. A cached local copy is
			// preferred; otherwise the remote URL is shown and caching starts, so a later visit
			// finds the local file.
			if (!c.isNull(5) && c.getString(5).length() > 0) {
				
				Uri uri = ImageCaching.localURLForURL(context, c.getString(5), false);
				
				if (uri == null) {
					tpl.assign("IMGSRC", c.getString(5));
					ImageCaching.cacheURL(context, c.getString(5), null);
				} else {
					tpl.assign("IMGSRC", uri.toString());
				}
			}
			
			assignAttribute("Title", c.getString(1));
			// The WebView routes this link to shouldOverrideUrlLoading, which opens the purchase
			// or options dialog.
			tpl.assign("DOWNLOADSRC", "purchase://"+c.getString(0));
			
			// Each parse emits a block from the values assigned so far. Attribute rows are parsed
			// one by one in assignAttribute before main.attributes wraps them.
			tpl.parse("main.download");
			
			// The displayed price keeps the stored text, dollar sign included, unlike the stripped
			// price field.
			if (c.isNull(2)) {
				assignAttribute("Price", "$0.00");
			} else {
				assignAttribute("Price", c.getString(2));
			}
			
			tpl.assign("SERVERID", c.getString(0));
			assignAttribute("Pages", c.getString(4));
			
			assignAttribute("Date", dateString);
			
			tpl.parse("main.attributes");
			
			// The description block is emitted only when the column is non-empty; its text is
			// converted to HTML first.
			if (!c.isNull(8) && c.getString(8).length() > 0) {
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(context, c.getString(8), 2));
				
				tpl.parse("main.description");
			}
			 
    		return null;
    	}
    	
    	@Override
    	public void onPostExecute(Void v) {
    		// Runs on the UI thread once every block has been parsed.
    		finishParsingTemplate();
    	}
	}
	
	/**
	 * Fills and appends one attribute row; it must be called before main.attributes is parsed, or
	 * the row falls outside that block.
	 */
	private void assignAttribute(String name, String value) {
		tpl.assign("ATTRNAME", SyncEngine.localizeString(this, name));
		tpl.assign("ATTRVALUE", value);
		tpl.parse("main.attributes.row");
	}
	
	private boolean determineIfPurchased(String productId) {
    	return UserDatabase.queryHasResults(this, "SELECT orderId FROM userPremiumDocuments WHERE productId = ?", new String[] { productId });
    }
	
	public void toggleBookmark() {
		UserDatabase.toggleDocumentBookmark(this, documentId);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("purchase://")) {
			
			// Rewinds the cursor left open by the background task to read webUrl.
			c.moveToFirst();
			// This local variable comes from the webUrl column.
			final String webUrl = c.getString(c.getColumnIndex("webUrl"));
			
			// The branches are tested in order: owned, then price at least 200, then free, then
			// below 200. For example 250 offers the web page, 0 offers download, and 4.99 offers
			// billing.
			if (purchased) {//Document is already purchased. See its options.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(SyncEngine.localizeString(this, "You have already purchased this item. Would you like to view the document, e-mail it, or cancel?"));
				
				builder.setPositiveButton(SyncEngine.localizeString(this, "View"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserDatabase.logAction(ctx, "Viewed Document", serverId);
						Intent i = new Intent(ctx, PremiumDownloads.class);
						startActivity(i);
					}
				});
				builder.setNeutralButton(SyncEngine.localizeString(this, "E-mail"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Nothing happens when no Google account is present.
						if (doesUserHaveEmail()) {
							UserDatabase.logAction(ctx, "Shared Document", serverId);
							
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_SUBJECT, "Check out this document from " + SyncEngine.getShowName(ctx));
							i.putExtra(Intent.EXTRA_TEXT, "I purchased this document at " + SyncEngine.getShowName(ctx) + " and thought you might enjoy it. Here is a link: " + downloadUrl);
							startActivity(i);
						}
					}
				});
				
				builder.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

				builder.show();
				
			} else if (!purchased && correctPrice >= 200) {//Document is not purchased and price is too high. See external options.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(SyncEngine.localizeString(this, "Due to the value of this item, it cannot be purchased through\n Google Play. Press back to cancel."));
				
				builder.setPositiveButton(SyncEngine.localizeString(this, "Purchase on web"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserDatabase.logAction(ctx, "Viewed external document page", serverId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(webUrl));
						startActivity(i);
					}
				});
				
				builder.setNeutralButton(SyncEngine.localizeString(this, "E-mail info"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (doesUserHaveEmail()) {
							UserDatabase.logAction(ctx, "Shared document", serverId);
							Intent i = new Intent(Intent.ACTION_VIEW);
							// Uri.encode keeps spaces and ampersands in the show name or URL from
							// breaking the mailto query.
							i.setData(Uri.parse("mailto:?subject="+Uri.encode("Check out this document from "+SyncEngine.getShowName(ctx)) +
												"&body="+Uri.encode("I found this document at "+ SyncEngine.getShowName(ctx)+" and I think you'd like it too.  Here is a link: \n"+webUrl)));
							startActivity(i);
						} else {
							Toast.makeText(ctx, "You must have an e-mail account configured!", Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				builder.setNegativeButton(SyncEngine.localizeString(this, "Contact me"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						if (doesUserHaveEmail()) {
							UserDatabase.logAction(ctx, "Requested info about document", serverId);
							
							final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							
							emailIntent.setType("plain/text");
							
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.premium_contact) });
							
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Please contact me about a document from "+SyncEngine.getShowName(ctx));
							
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I saw " + name + " at " + SyncEngine.getShowName(ctx) + " and am requesting to be contacted about this document.");
							
							startActivity(emailIntent);
						}
					}
				});				
				
				builder.show();
				
			} else if (!purchased && correctPrice == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(SyncEngine.localizeString(ctx, SyncEngine.localizeString(ctx, "What would you like to do with ")) + name + "?");
				
				// A matching row with non-null completed gives an Open button. A row with
				// completed NULL sets no positive button, leaving only Email and Cancel. No row
				// gives a Download button.
				Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userPremiumDownloads WHERE url = ?", new String[] { downloadUrl });
				
				if (dl.moveToFirst()) {
					if (!dl.isNull(0)) {
						final String path = dl.getString(2);
						builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								UserDatabase.logAction(PremiumDocumentDetail.this, "Opening Premium Document", serverId);
								// A failure to start the viewer shows an alert instead of
								// crashing.
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									File file = new File(path);
									intent.setDataAndType(Uri.fromFile(file), "application/pdf");
									ctx.startActivity(Intent.createChooser(intent, "Open PDF:"));
								} catch (Exception e) {
									new AlertDialog.Builder(ctx)
									.setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
									.setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
									.setNegativeButton(SyncEngine.localizeString(ctx, "OK", "OK"), null)
									.create()
									.show();
								}
							}
						});
					}
				} else {
					builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							UserDatabase.logAction(PremiumDocumentDetail.this, "Downloading Premium Document", serverId);
							PremiumDownloadManager.addDownload(ctx, "document", serverId, downloadUrl, name);
						}
					});
				}
				
				dl.close();
				
				builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(PremiumDocumentDetail.this, "Emailing Premium Document", serverId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("mailto:?subject="+Uri.encode(name)+"&body="+Uri.encode(webUrl)));
						ctx.startActivity(i);
					}
				});
				builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
				builder.create().show();
				
			} else if (!purchased && correctPrice < 200) {//Document is not purchased and the price is purchasable. See purchase dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(this, "Purchase"));
			// price had its dollar sign stripped, so the message shows exactly one.
			builder.setMessage("Would you like to purchase "+name+" for $"+price+"?");
			
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// When billing is supported, the check itself starts the purchase, so the
					// toast appears only on failure.
					if (!checkIfPurchasingSupported()) {
						Toast t = Toast.makeText(ctx, SyncEngine.localizeString(ctx, "In-app purchases not supported!"), Toast.LENGTH_SHORT);
						t.show();
					}
				}
			});
			
			builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
			builder.show();
			}
		}
		
		return true;
	}
	
	/**
	 * Returns false with no side effect when billing is unsupported; otherwise it requests the
	 * purchase before returning true.
	 */
	public boolean checkIfPurchasingSupported() {
    	if (!BillingHelper.isBillingSupported()) {
    		return false;
    	} else {
    		beginBillingProcess();
    		return true;	
    	}
    }
	
	public boolean doesUserHaveEmail() {
    	// True when at least one account of type com.google is registered.
    	Account[] account = AccountManager.get(ctx).getAccountsByType("com.google");
    	return account.length > 0;
    }
	
	/*
     * Handler set to receive messages when the billing service 
     * informs the UI that a billing transaction has been completed 
     * successfully.
     * If the transaction completed successfully we will try to save
     * it to the database for record keeping.
     */
    public Handler mTransactionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Acts only when the latest purchase is reported as purchased. It stores the order,
        	// sets purchased so the next link tap shows the owned-document dialog, and queues the
        	// PDF download.
        	if (BillingHelper.latestPurchase.isPurchased()) {
            	UserDatabase.logAction(ctx, "Purchased Document", serverId);
            	UserDatabase.addPremiumDocument(ctx, BillingHelper.latestPurchase.orderId, BillingHelper.latestPurchase.productId, BillingHelper.latestPurchase.purchaseState.ordinal(), BillingHelper.latestPurchase.purchaseTime);
            	purchased = true;
            	PremiumDownloadManager.addDownload(ctx, "pdf", BillingHelper.latestPurchase.productId, downloadUrl, name);
            	
            	Toast download = Toast.makeText(ctx, "Your download is in progress. Press back, and press Downloads to view.", Toast.LENGTH_SHORT);
            	download.show();
        	}
        }
    };
    
    /*
     * Perform a call to the Billing Helper to set up the purchase
     * process.
     */
    public void beginBillingProcess() {
    	// sku holds the document's serverId, loaded by the background task.
    	BillingHelper.requestPurchase(ctx, sku);
    }
}
