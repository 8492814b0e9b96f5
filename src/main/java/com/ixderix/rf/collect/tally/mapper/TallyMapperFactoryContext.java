/*
 * Bundles the tally source, bitset cache, Lucene reader helper and plugin configuration helper
 * into one holder that is passed to a mapper factory's create call. Its references never change
 * after construction.
 */
package com.ixderix.rf.collect.tally.mapper;

import com.ixderix.rf.collect.common.BitsetCache;
import com.ixderix.rf.collect.lucene.LuceneReaderHelper;
import com.ixderix.rf.collect.tally.TallySource;
import com.ixderix.rf.config.app.PluginConfigHelper;

public final class TallyMapperFactoryContext {

	public final TallySource tallySource;

	public final BitsetCache bitsetCache;

	public final LuceneReaderHelper luceneHelper;

	public final PluginConfigHelper pluginConfigHelper;

	/**
	 * Stores each argument as given, with no copy and no runtime check.
	 */
	public TallyMapperFactoryContext(
			final TallySource tallySource,
			final BitsetCache bitsetCache,
			final LuceneReaderHelper luceneHelper,
			final PluginConfigHelper pluginConfigHelper ) {
		super();

		this.tallySource = tallySource;
		this.bitsetCache = bitsetCache;
		this.luceneHelper = luceneHelper;
		this.pluginConfigHelper = pluginConfigHelper;
	}

}
