/*
 * Wraps the app's single SQLite database, turning Coupon and Image objects into rows and back. A
 * singleton holds one helper and one database handle. open() and close() count holds, so the
 * handle closes only when the last holder releases it, and the query methods need a prior open().
 * Coupons are upserted by cid after their image row, and image files live in private storage under
 * the Uri-encoded URL stored as the media path.
 */
package com.drarivio.providers;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.drarivio.base.R;
import com.drarivio.entity.Coupon;
import com.drarivio.entity.Image;
import com.drarivio.util.Utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DrarivioDatabaseAdapter{

	private static final int DATABASE_VERSION = 10;
	private static final String DATABASE_NAME = "moblicobusiness.db";
	private SQLiteDatabase mDatabase;
	private DrarivioBussinessData mHelper;
	private Context mContext;
	// number of open() calls not yet matched by close()
	private volatile int mHolds = 0;

	private static final String TAG = DrarivioDatabaseAdapter.class.getSimpleName();

	// lazily created singleton instance
	private static class HOLDER{
		public static final DrarivioDatabaseAdapter INSTANCE = new DrarivioDatabaseAdapter();
	}

	/**
	 * Only the first call, while the context is still null, runs init(). Later calls ignore their
	 * argument and return the same instance.
	 */
	public static DrarivioDatabaseAdapter getInstance(Application app){
		if(HOLDER.INSTANCE.mContext == null){
			HOLDER.INSTANCE.init(app);
		}
		return HOLDER.INSTANCE;
	}

	private void init(Context c){
		mContext = c;
		mHelper = new DrarivioBussinessData(mContext,DATABASE_NAME,null,DATABASE_VERSION); 
	}
	
	private DrarivioDatabaseAdapter(){}
	

	/**
	 * Every call counts a hold, even when the database is already open, and must be matched by
	 * close(). If a writable handle cannot be opened, a readable one is used instead.
	 */
	public DrarivioDatabaseAdapter open() throws SQLException{
		mHolds++;
		if(mDatabase == null || !mDatabase.isOpen()){	
			try{
				mDatabase = mHelper.getWritableDatabase();
			}catch(SQLException e){
				mDatabase = mHelper.getReadableDatabase();	
			}
		}
		return this;
	}

	/**
	 * After open(), open(), close() the count is 1 and the database stays open; the next close()
	 * brings it to 0 and closes it.
	 */
	public void close(){
		mHolds--;
		if(mHolds == 0){
			mDatabase.close();
		}
	}
	
	
	
	/**
	 * A distinct query with no filter or order, so DEFAULT_SORT_ORDER is not applied here. An
	 * empty table gives an empty array, not null.
	 */
	public Coupon[] getUniqueCoupons(){
		Coupon[] coupons = null;
		Cursor c = mDatabase.query(true,
				CouponConstants.COUPON_TABLE,
				CouponConstants.PROJ_COUPONS,null,
				null,null,null,null,null);
		coupons = makeCouponsFromCursor(c);
		return coupons;
	}
	
	
	/**
	 * The id is compared with cid, the value getId() returns after reading, and null means no
	 * coupon matched.
	 */
	public Coupon getCouponForId(long id){
		Cursor c = mDatabase.query(CouponConstants.COUPON_TABLE, CouponConstants.PROJ_COUPONS, CouponConstants.CID + "=?", new String[]{String.valueOf(id)},
				null,null,null);
		Coupon[] coupons = makeCouponsFromCursor(c);
		if(coupons.length > 0){
			return coupons[0];
		}
		return null;
	}
	
	/**
	 * Builds one Coupon per row and closes the cursor in every case. An exception is logged and
	 * swallowed; the array is already sized to the row count, so any rows not reached stay null.
	 */
	private Coupon[] makeCouponsFromCursor(Cursor c){
		Coupon[] coupons = null;
		try{
			if(c != null){
				if(c.moveToFirst()){
					coupons = new Coupon[c.getCount()];
					int count = 0;
					do{
						Coupon d = new Coupon();
						long id = c.getLong(c.getColumnIndex(CouponConstants._ID));
						// Text written through Utils.addExtraQuotes is reversed here by
						// unescapeSQLstring.
						String title = Utils.unescapeSQLstring(c.getString(c.getColumnIndex(CouponConstants.TITLE)));
						String desc = Utils.unescapeSQLstring(c.getString(c.getColumnIndex(CouponConstants.DESC)));
						long expiry = c.getLong(c.getColumnIndex(CouponConstants.EXPIRY));
						String offer = c.getString(c.getColumnIndex(CouponConstants.OFFERCODE));
						long start = c.getLong(c.getColumnIndex(CouponConstants.STARTDATE));
						boolean isnew = c.getInt(c.getColumnIndex(CouponConstants.ISNEW)) == 0 ? false : true;
						boolean scratch = c.getInt(c.getColumnIndex(CouponConstants.SCRATCH_ENABLED)) == 0? false : true;
						boolean requiresPurchase = (c.getInt(c.getColumnIndex(CouponConstants.REQUIRESPURCHASE)) == 0 ? false: true);
						String shareBody = c.getString(c.getColumnIndex(CouponConstants.SHAREBODY));
						long imageid = c.getLong(c.getColumnIndex(CouponConstants.IMAGEID));
						String legalease = Utils.unescapeSQLstring(c.getString(c.getColumnIndex(CouponConstants.LEGALEASE)));
						String points = c.getString(c.getColumnIndex(CouponConstants.POINTS));
						String numPurchases = c.getString(c.getColumnIndex(CouponConstants.NUM_PURCHASE));
						String numRedemptions = c.getString(c.getColumnIndex(CouponConstants.NUM_REDEMPTIONS));
						Image i = null;
						if(imageid != 0){
							i = getImageForId(imageid);
						}					
						// An image id of 0, or an id with no media row, gives a placeholder Image
						// with id 0. Every image gets the generic coupon drawable as its default.
						if(i == null){
							i = new Image();
							i.setImageId(0);
						}

						i.setDefaultResource(R.drawable.coupongeneric);
						d.setId(id);
						d.setTitle(title);
						d.setDescription(desc);
						d.setExpiryDate(expiry);
						d.setOfferCode(offer);
						d.setStartDate(start);
						d.setNew(isnew);
						d.setRequiresPurchase(requiresPurchase);
						d.setShareBody(shareBody);
						d.setImage(i);
						d.setLeaglease(legalease);
						d.setScratchRedemptionEnabled(scratch);
						d.setPoints(points);
						d.setNumPurchases(numPurchases);
						d.setNumRedemptions(numRedemptions);
						coupons[count++] = d;
					}while(c.moveToNext());
				}
			}
		}catch(Exception e){
			Log.e(TAG, "issue getting coupons",e);
		}finally{
			if(c != null){
				c.close();
			}
		}
		if(coupons == null){
			coupons = new Coupon[0];
		}
		return coupons;
	}

	/**
	 * Used in the sequence setAllCouponsNotOnServer(), then addCouponToDB() for each current
	 * coupon (which sets the flag back to true), then this call. That sequence drops only coupons
	 * that were not added again.
	 */
	public void deleteCouponsNotOnServer() throws SQLException{
		String where = whereBuild(CouponConstants.ISONSERVER, "0");
		mDatabase.delete(CouponConstants.COUPON_TABLE, where, null);
	}
	
	/**
	 * Returns true when no row has this cid or the query fails. The flag is read as text, so only
	 * "1" counts as new.
	 */
	public boolean dealIsNew(long cid){
		boolean yes = true;
		try{
			Cursor c = mDatabase.query(CouponConstants.COUPON_TABLE, new String[]{CouponConstants.ISNEW}, 
					whereBuild(CouponConstants.CID,String.valueOf(cid)), null, null, null, null);
			if(c.moveToFirst()){
				String isNew = c.getString(c.getColumnIndex(CouponConstants.ISNEW));
				yes = isNew.equals("1") ? true : false;
				c.close();
			}else{
				if(c != null){
					c.close();
				}
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}
		return yes;
	}
	
	public void setDealsNew(long cid,boolean isNew){
		try{
		ContentValues cv = new ContentValues();
		cv.put(CouponConstants.ISNEW, isNew);
		mDatabase.update(CouponConstants.COUPON_TABLE, cv, whereBuild(CouponConstants.CID,String.valueOf(cid)),null);}
		catch(Exception e){
			Log.e(TAG, e.toString());
		}
	}

	public void setAllCouponsNotOnServer() throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(CouponConstants.ISONSERVER, false);
		mDatabase.update(CouponConstants.COUPON_TABLE, cv, null, null);
	}

	public void setDealNotNew(String drarivioDealID) throws SQLException{
		ContentValues cv = new ContentValues();
		cv.put(CouponConstants.ISNEW, false);
		mDatabase.update(CouponConstants.COUPON_TABLE, cv, CouponConstants.CID + "=?", new String[]{drarivioDealID});
	}

	
	
	/**
	 * Inserts when no row has the coupon's cid; otherwise updates that row with the same values.
	 */
	public void addCouponToDB(Coupon d) throws SQLException{
		ContentValues cv = new ContentValues();
		
		cv.put(CouponConstants.CID, d.getId());
		// A null title or description is stored as an empty string before quoting.
		cv.put(CouponConstants.DESC, 
				Utils.addExtraQuotes((d.getDescription() == null? "" : d.getDescription())));
		cv.put(CouponConstants.EXPIRY, d.getExpiryDate());
		// A null offer code is left out, so an insert takes the column default and an update keeps
		// the stored code.
		if(d.getOfferCode() != null){
			cv.put(CouponConstants.OFFERCODE, d.getOfferCode());
		}
		cv.put(CouponConstants.STARTDATE, d.getStartDate());
		cv.put(CouponConstants.TITLE, 
				Utils.addExtraQuotes((d.getTitle() == null? "" : d.getTitle())));
		cv.put(CouponConstants.ISONSERVER, true);
		cv.put(CouponConstants.ISOPEN, false);
		cv.put(CouponConstants.REQUIRESPURCHASE, d.requiresPurchase());
		if(d.getImageId() != 0){
		cv.put(CouponConstants.IMAGEID,d.getImageId());
		}
		cv.put(CouponConstants.SHAREBODY,d.getShareBody());
		cv.put(CouponConstants.SCRATCH_ENABLED, d.isScratchRedemptionEnabled());
		cv.put(CouponConstants.LEGALEASE, Utils.addExtraQuotes(d.getLeaglease()));
		cv.put(CouponConstants.POINTS, d.getPoints());
		cv.put(CouponConstants.NUM_PURCHASE, d.getNumberOfPurchases());
		cv.put(CouponConstants.NUM_REDEMPTIONS, d.getNumRedemptions());
	
		// The media row is written first, so the row that imageid references already exists.
		if(d.getImageId() != 0){
			addImageToDB(d.getImage());
		}
		Cursor c = mDatabase.query(CouponConstants.COUPON_TABLE, 
				new String[]{CouponConstants.CID}, 
				whereBuild(CouponConstants.CID, String.valueOf(d.getId())), null, null, null, null);
		if(c == null || c.getCount() <= 0){
			// new is set only on insert. An update keeps the stored flag, so a coupon marked not
			// new stays that way when it is re-added.
			cv.put(CouponConstants.ISNEW, true);
			mDatabase.insert(CouponConstants.COUPON_TABLE, null, cv);		
		}else{
			mDatabase.update(CouponConstants.COUPON_TABLE, cv, whereBuild(CouponConstants.CID,String.valueOf(d.getId())), null);
		}
		c.close();
	}


	/**
	 * Joins column and value without quoting, e.g. ("cid", "42") gives cid=42. Every call passes a
	 * numeric value.
	 */
	private String whereBuild(String col, String val){
		return String.format("%s=%s", col,val);
	}

	public Bitmap getImage(String url) throws FileNotFoundException{
		Bitmap b = null;
		if(url == null){
			return b;
		}
		url = Uri.encode(url);
		Cursor c = mDatabase.query(MediaConstants.MEDIA_TABLE,
				new String[]{MediaConstants.PATH}, MediaConstants.PATH + "=?", 
				new String[]{url}, null, null, null);
		if(c == null){
			return b;
		}
		if(c.moveToFirst()){
			int index = c.getColumnIndex(MediaConstants.PATH);
			String path = c.getString(index);
			c.close();
			FileInputStream is = mContext.openFileInput(path);
			try{
				b = BitmapFactory.decodeStream(is);
			}finally{
				try{
					is.close();
				}catch(IOException e){
					Log.e(TAG, e.toString());
				}
			}
		}else{
			c.close();
		}
		return b;
	}
	
	/**
	 * Writes the bytes, when given, to a private file named by the encoded URL. It then inserts or
	 * updates the media row keyed by that path. With null data only the row is written.
	 */
	public void addImageToDB(long moblicoid, byte[] imageData, String localUrl) throws IOException{
		String path = Uri.encode(localUrl);
		Cursor c = mDatabase.query(MediaConstants.MEDIA_TABLE, new String[]{MediaConstants._ID}, MediaConstants.PATH + "=?",
				new String[]{path}, null, null, null);
		if(imageData != null){
			FileOutputStream fos = mContext.openFileOutput(path,Context.MODE_PRIVATE);
			fos.write(imageData);
			fos.flush();
			fos.close();
		}
		ContentValues cv = new ContentValues();
		cv.put(MediaConstants.DRARIVIO_ID, moblicoid);
		cv.put(MediaConstants.PATH,path);
		cv.put(MediaConstants.MIME_TYPE,"image/*");
		if(c == null || !c.moveToFirst()){
			mDatabase.insert(MediaConstants.MEDIA_TABLE, null, cv);
		}else{
			mDatabase.update(MediaConstants.MEDIA_TABLE, cv, MediaConstants.PATH+"=?", new String[]{path});
		}
		c.close();
	}
	
	

	/**
	 * The stored path is decoded back to the original URL. Returns null when no row matches or
	 * reading fails.
	 */
	public Image getImageForId(long drarivioImageId){
		Cursor c = mDatabase.query(MediaConstants.MEDIA_TABLE, 
				new String[]{MediaConstants.PATH}, MediaConstants.DRARIVIO_ID+"=?", new String[]{String.valueOf(drarivioImageId)}, 
				null, null, null);
		try{
			if(c.moveToFirst()){
				int index = c.getColumnIndex(MediaConstants.PATH);
				String path = c.getString(index);
				return new Image(drarivioImageId, 0,Uri.decode(path));
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}finally{
			if(c != null){
				c.close();
			}
		}
		return null;
	}
	
	/**
	 * Records only the media row, passing null data, and only when the image has a URL.
	 */
	private void addImageToDB(Image image){
		if(image.getUrl() != null){
			try {
				addImageToDB(image.getImageId(), null,image.getUrl());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
