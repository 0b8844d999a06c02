package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfigWithPageInfo;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfigWithPageInfo;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Is used to manage a cache for configs on info commands paging feature 
 *
 * The Info Cache itself is the List<T> of the cached page.
 * The Config Cache is a set of properties relative to the config used and the page queried on it,
 * including totalNbElements.
 *
 * Config Cache and Info Cache file names are the cache name followed by
 * _Config_Cache and _Info_Cache respectively.
 */
public class InfoCacheManager<T extends JSONable> {

	static String Config_Cache_Suffix = "_Config_Cache";
	static String Info_Cache_Suffix = "_Info_Cache";

	private String repository;
	private String infoCacheName;
	private String configCacheName;

	private XtrTopMostFreqConfigWithPageInfo configWithPageInfo = null;
	private TLATopMostFreqConfigWithPageInfo tlaConfigWithPageInfo = null;
	private CacheManager configCacheManager;
	private CacheManager termInfoCacheManager;

	public InfoCacheManager(String repository, String cacheName) {
		this.repository = repository;
		this.infoCacheName = cacheName + Info_Cache_Suffix;
		this.configCacheName = cacheName + Config_Cache_Suffix;
		this.configCacheManager = new CacheManager(repository, configCacheName);
		this.termInfoCacheManager = new CacheManager(repository, infoCacheName);
	}

	protected final static String[] KNOWN_INDEX_CACHES = new String[] {
			"getTopMostFreq",
			"getTopMostFreq",
			"getTopMostFreqTLA",
			"getTlaMatches"
	};

	/**
	 * Delete the info and config cache files of the known caches in the repository
	 * @param repository repository of all caches file
	 * @return number of file deleted
	 */
	public static int deleteCacheFiles(String repository) {
		int nbCacheFilesDeleted = 0;
		// delete info cache file
		for (String cacheFileName : KNOWN_INDEX_CACHES) {
			String infoCacheName = cacheFileName + Info_Cache_Suffix;
			String cachePath = repository + File.separatorChar + infoCacheName;
			if((cachePath != null) && (!cachePath.isEmpty()))
			{
				File cacheFile = new File(cachePath);
				if(cacheFile.delete())
				{
					nbCacheFilesDeleted++;
				}
			}
			// delete config cache file
			String configCacheName = cacheFileName + Config_Cache_Suffix;
			cachePath = repository + File.separatorChar + configCacheName;
			if((cachePath != null) && (!cachePath.isEmpty()))
			{
				File cacheFile = new File(cachePath);
				if(cacheFile.delete())
				{
					nbCacheFilesDeleted++;
				}
			}
		}
		return nbCacheFilesDeleted;
	}

	public boolean deleteCache() {
		boolean deletedConfigCache  = false;
		boolean deletedTermInfoCache = false;
		if (configCacheManager != null) {
			deletedConfigCache = this.configCacheManager.delete();
		}
		if (termInfoCacheManager != null) {
			deletedTermInfoCache = this.termInfoCacheManager.delete();
		}
		return deletedTermInfoCache && deletedConfigCache;
	}

	public void updateCache(PagedResult<T> pagedResult)
			throws StorageException {

		if(pagedResult == null) {
			return;
		}

		List<T> result = pagedResult.getList();

		Properties configProperties = null;
		if (configWithPageInfo != null)
		{
			this.configWithPageInfo.setTotalNbElements(pagedResult.getTotalElem());
			configProperties = this.configWithPageInfo.toProperties();
		}
		else
		{
			this.tlaConfigWithPageInfo.setTotalNbElements(pagedResult.getTotalElem());
			configProperties = this.tlaConfigWithPageInfo.toProperties();
		}
		this.configCacheManager.write(configProperties);
		this.termInfoCacheManager.write(result);
	}

	@SuppressWarnings("unchecked")
	public PagedResult<T> getCachedPage(XtrTopMostFreqConfig config, int maxPerPage, int pageNum) 
			throws StorageException
			{
		this.configWithPageInfo = new XtrTopMostFreqConfigWithPageInfo(config);
		this.configWithPageInfo.setMaxPerPage(maxPerPage);
		this.configWithPageInfo.setPageNum(pageNum);

		if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE
				&& this.configCacheManager.cacheExistsAndReadable()) {
			Properties previousConfigProps = (Properties)this.configCacheManager.read();
			int totalNbElements =  Integer.valueOf(previousConfigProps.getProperty("totalNbElements"));

			// take the number of elements from the previous config so both configs can be compared
			this.configWithPageInfo.setTotalNbElements(totalNbElements);
			Properties configProps = this.configWithPageInfo.toProperties();
			if(configProps.equals(previousConfigProps))
			{
				if(this.termInfoCacheManager.cacheExistsAndReadable())
				{
					List<T> result = (List<T>)this.termInfoCacheManager.read();

					PagedResult<T> pagedresult = new PagedResult<T>(totalNbElements, maxPerPage, pageNum, 
							totalNbElements == 0 ? 0 : totalNbElements/maxPerPage + 1);
					pagedresult.setList(result);
					return pagedresult;
				}
			}
		}
		return null;
			}

	@SuppressWarnings("unchecked")
	public PagedResult<T> getCachedPage(TLATopMostFreqConfig config, int maxPerPage, int pageNum) {
		tlaConfigWithPageInfo = new TLATopMostFreqConfigWithPageInfo(config);
		tlaConfigWithPageInfo.setMaxPerPage(maxPerPage);
		tlaConfigWithPageInfo.setPageNum(pageNum);

		try {
			if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE && this.configCacheManager.cacheExistsAndReadable()) {
				Properties previousConfigProps = (Properties)this.configCacheManager.read();
				int totalNbElements =  Integer.valueOf(previousConfigProps.getProperty("totalNbElements"));

				// take the number of elements from the previous config so both configs can be compared
				tlaConfigWithPageInfo.setTotalNbElements(totalNbElements);
				Properties configProps = tlaConfigWithPageInfo.toProperties();
				if(configProps.equals(previousConfigProps)) {
					if(this.termInfoCacheManager.cacheExistsAndReadable()) {
						List<T> result = (List<T>)this.termInfoCacheManager.read();

						PagedResult<T> pagedresult = new PagedResult<T>(totalNbElements, maxPerPage, pageNum, 
								totalNbElements == 0 ? 0 : totalNbElements/maxPerPage + 1);
						pagedresult.setList(result);
						return pagedresult;
					}
				} 
			}
		} catch (StorageException e) {
			return null;
		}

		return null;
	}

}
