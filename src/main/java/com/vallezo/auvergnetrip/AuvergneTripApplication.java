/*
 * Application subclass that sets up the shared Universal Image Loader once, at process start.
 * Images are cached in memory and on disk, downsampled by powers of two, and shown with a default
 * stub while they load. It also holds a DataManager reference through a getter and setter.
 */
package com.vallezo.auvergnetrip;

import android.app.Application;

import com.vallezo.auvergnetrip.data.DataManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class AuvergneTripApplication extends Application {

	private DataManager mDataManager;

	@Override
	public void onCreate() {
		super.onCreate();

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.showStubImage(R.drawable.fav_liste_img_default).build();

		// The memory cache gets a quarter of the maximum heap, for example 64 MB under a 256 MB
		// limit, and the loader pool gets one thread per available processor.
		final int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 4);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).defaultDisplayImageOptions(options).threadPoolSize(
				Runtime.getRuntime().availableProcessors()).memoryCacheSize(
				memoryCacheSize).build();
		ImageLoader.getInstance().init(config);
	}

	public DataManager getDataManager() {
		return mDataManager;
	}

	public void setDataManager(DataManager mDataManager) {
		this.mDataManager = mDataManager;
	}
}
