/*
 * A gadget result that can also produce export data. A function that receives this bean builds the
 * data, and it is held in a supplier made by Func.memoize that getExportData reads. The
 * convenience constructors each end in the first one. They start a GadgetExportData builder from
 * the type name, title, results, context and JQL helper, plus queue data in two of them. They call
 * the subclass callback only when there are hits, then build.
 */
package com.ixderix.rf.web.rest.beans.gadget;

import com.ixderix.rf.collect.common.IssuesGadgetResults;
import com.ixderix.rf.config.filters.queue.RichQueue;
import com.ixderix.rf.helpers.JqlHelper;
import com.ixderix.rf.util.func.Func;
import com.ixderix.rf.util.func.MemoizingSupplier;
import com.ixderix.rf.util.i18n.Msg;
import com.ixderix.rf.web.rest.base.GadgetExportData;
import com.ixderix.rf.web.rest.base.GadgetRequestCtx;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.codehaus.jackson.annotate.JsonIgnore;

public abstract class ExportableGadgetResultBean extends GadgetResultBean implements GadgetExportResult {
	
	@SuppressWarnings("null")
	private final MemoizingSupplier<GadgetExportData> exportData;
	
	protected ExportableGadgetResultBean(GadgetRequestCtx<?> ctx, Optional<IndexWarningBean> warningBean, IssuesGadgetResults results, JqlHelper jql,
			Function<? super ExportableGadgetResultBean, GadgetExportData> exportData) {
		super(ctx, warningBean, results, jql);
		// The lambda passes this bean itself to the function, so the export code can read the
		// finished result's fields.
		this.exportData = Func.memoize(() -> exportData.apply(this));
	}
	
	protected ExportableGadgetResultBean(GadgetRequestCtx<?> ctx, Optional<IndexWarningBean> warningBean, IssuesGadgetResults results, JqlHelper jql,
			String typeName, Msg title, BiConsumer<GadgetExportData.Builder, ? super ExportableGadgetResultBean> exportData) {
		this(ctx, warningBean, results, jql, self -> {
			GadgetExportData.Builder builder = GadgetExportData.builder(typeName, title, results, ctx, jql);
			// With zero hits the callback is skipped, so the export holds only what the builder
			// starts with from its arguments.
			if (results.getHitCount() > 0) {
				exportData.accept(builder, self);
			}
			return builder.build();
		});
	}
	
	protected ExportableGadgetResultBean(GadgetRequestCtx<?> ctx, Optional<IndexWarningBean> warningBean, IssuesGadgetResults results, JqlHelper jql,
			String typeName, Msg title, BiConsumer<GadgetExportData.Builder, ? super ExportableGadgetResultBean> exportData,
			RichQueue queueData) {
		this(ctx, warningBean, results, jql, self -> {
			// Same flow as above, except the builder also receives the queue data.
			GadgetExportData.Builder builder = GadgetExportData.builder(typeName, title, results, ctx, jql, queueData);
			if (results.getHitCount() > 0) {
				exportData.accept(builder, self);
			}
			return builder.build();
		});
	}
	
	protected ExportableGadgetResultBean(GadgetRequestCtx<?> ctx, Optional<IndexWarningBean> warningBean, IssuesGadgetResults results, JqlHelper jql,
			String typeName, Msg title, Consumer<GadgetExportData.Builder> exportData) {
		// Adapts a callback that needs only the builder by ignoring the bean argument.
		this(ctx, warningBean, results, jql, typeName, title, (bld, self) -> exportData.accept(bld));
	}
	
	protected ExportableGadgetResultBean(GadgetRequestCtx<?> ctx, Optional<IndexWarningBean> warningBean, IssuesGadgetResults results, JqlHelper jql,
			String typeName, Msg title, Consumer<GadgetExportData.Builder> exportData, RichQueue queueData) {
		this(ctx, warningBean, results, jql, typeName, title, (bld, self) -> exportData.accept(bld), queueData);
	}
	
	@Override
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public final GadgetExportData getExportData() {
		return exportData.get();
	}

}
