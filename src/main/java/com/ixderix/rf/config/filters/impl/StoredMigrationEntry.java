/*
 * Represents one stored migration record: the source and target rich filter IDs, plus element ID
 * mappings parsed from the record's JSON text. CollectedMappings keeps eight maps from source
 * element id to target element id, one per element kind: static, dynamic and smart filters, custom
 * values and ratios, time series, views and queues. It can start empty and be filled with the
 * collect methods, or be parsed with fromString. Its getters return the live maps.
 */
package com.ixderix.rf.config.filters.impl;

import com.ixderix.rf.config.store.ao.entities.BotronMigrationEntity;
import com.ixderix.rf.util.ReflectionToString;
import com.ixderix.rf.util.json.JsonExceptionWrapper;
import com.ixderix.rf.util.json.ObjectMapperFactory;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.eclipse.jdt.annotation.Nullable;

public class StoredMigrationEntry  {
    private final Long sourceRfId;
    private final Long targetRfId;
    private final CollectedMappings mappings;

    /**
     * Copies the IDs from the migration entity and parses its mappings text once, here.
     */
    public StoredMigrationEntry(BotronMigrationEntity entity) {
        sourceRfId = entity.getSourceId();
        targetRfId = entity.getTargetId();
        // If parsing throws JsonExceptionWrapper, this entry gets empty mappings instead of an
        // exception.
        mappings = CollectedMappings.fromString( entity.getMappings() );
    }

    public Long getSourceRfId() {
        return sourceRfId;
    }

    public Long getTargetRfId() {
        return targetRfId;
    }

    public CollectedMappings getMappings() {
        return mappings;
    }

    /**
     * Mutable set of per-kind id maps; each collect method adds to one map and each getter exposes
     * that same map.
     */
    public static class CollectedMappings extends ReflectionToString {
        private final Map<Integer, Integer> staticFilterMappings;
        private final Map<Integer, Integer> dynamicFilterMappings;
        private final Map<Integer, Integer> customValueMappings;
        private final Map<Integer, Integer> customRatioMappings;
        private final Map<Integer, Integer> smartFilterMappings;
        private final Map<Integer, Integer> richViewMappings;
        private final Map<Integer, Integer> richQueueMappings;
        private final Map<Integer, Integer> timeSeriesMappings;

        /**
         * Jackson matches parameters by property name, so their order, with time series before
         * views, does not matter. The maps are kept as given rather than copied, and only
         * customRatioMappings gets a fallback for null.
         */
        public CollectedMappings(
                @JsonProperty("staticFilterMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("staticFilterMappings")
                Map<Integer, Integer> staticFilterMappings,

                @JsonProperty("dynamicFilterMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("dynamicFilterMappings")
                Map<Integer, Integer> dynamicFilterMappings,

                @JsonProperty("customValueMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("customValueMappings")
                Map<Integer, Integer> customValueMappings,

                @JsonProperty("customRatioMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("customRatioMappings")
                @Nullable Map<Integer, Integer> customRatioMappings,

                @JsonProperty("smartFilterMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("smartFilterMappings")
                Map<Integer, Integer> smartFilterMappings,

                @JsonProperty("timeSeriesMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("timeSeriesMappings")
                Map<Integer, Integer> timeSeriesMappings,

                @JsonProperty("richViewMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("richViewMappings")
                Map<Integer, Integer> richViewMappings,

                @JsonProperty("richQueueMappings")
                @com.fasterxml.jackson.annotation.JsonProperty("richQueueMappings")
                Map<Integer, Integer> richQueueMappings)
        {
            this.staticFilterMappings = staticFilterMappings;
            this.dynamicFilterMappings = dynamicFilterMappings;
            this.customValueMappings = customValueMappings;
            // Entries stored before custom ratio mappings were written lack them.
            this.customRatioMappings = null == customRatioMappings ? new HashMap<>() : customRatioMappings;
            this.smartFilterMappings = smartFilterMappings;
            this.richViewMappings = richViewMappings;
            this.richQueueMappings = richQueueMappings;
            this.timeSeriesMappings = timeSeriesMappings;
        }

        /**
         * On JsonExceptionWrapper it prints the stack trace and returns empty mappings, so callers
         * cannot tell a bad record from an empty one; other exceptions propagate.
         */
        public static CollectedMappings fromString(String source) {
            try {
                return ObjectMapperFactory.getObjectMapper().readValue(source, CollectedMappings.class);
            } catch (JsonExceptionWrapper e) {
                e.printStackTrace();
            }
            return new CollectedMappings();
        }

        /**
         * All eight maps start as empty mutable HashMaps, ready for the collect methods.
         */
        public CollectedMappings() {
            this.staticFilterMappings = new HashMap<>();
            this.dynamicFilterMappings = new HashMap<>();
            this.customValueMappings = new HashMap<>();
            this.customRatioMappings = new HashMap<>();
            this.smartFilterMappings = new HashMap<>();
            this.richViewMappings = new HashMap<>();
            this.richQueueMappings = new HashMap<>();
            this.timeSeriesMappings = new HashMap<>();
        }

        /**
         * Uses put, so collecting a source id twice keeps the last target: collect(3, 10) then
         * collect(3, 12) leaves 3→12.
         */
        public void collectStaticFilter(Integer sourceId, Integer targetId) {
            this.staticFilterMappings.put(sourceId, targetId);
        }

        public void collectDynamicFilter(Integer sourceId, Integer targetId) {
            this.dynamicFilterMappings.put(sourceId, targetId);
        }

        public void collectCustomValue(Integer sourceId, Integer targetId) {
            this.customValueMappings.put(sourceId, targetId);
        }

        public void collectCustomRatio(Integer sourceId, Integer targetId) {
            this.customRatioMappings.put(sourceId, targetId);
        }

        public void collectSmartFilter(Integer sourceId, Integer targetId) {
            this.smartFilterMappings.put(sourceId, targetId);
        }

        public void collectTimeSeries(Integer sourceId, Integer targetId) {
            this.timeSeriesMappings.put(sourceId, targetId);
        }

        public void collectRichView(Integer sourceId, Integer targetId) {
            this.richViewMappings.put(sourceId, targetId);
        }

        public void collectRichQueue(Integer sourceId, Integer targetId) {
            this.richQueueMappings.put(sourceId, targetId);
        }

        /**
         * Returns the internal map itself, so changes made through it show up in later collects
         * and reads.
         */
        public Map<Integer, Integer> getCustomValueMappings() {
            return customValueMappings;
        }

        public Map<Integer, Integer> getCustomRatioMappings() {
            return customRatioMappings;
        }

        public Map<Integer, Integer> getSmartFilterMappings() {
            return smartFilterMappings;
        }

        public Map<Integer, Integer> getTimeSeriesMappings() {
            return timeSeriesMappings;
        }

        public Map<Integer, Integer> getRichViewMappings() {
            return richViewMappings;
        }

        public Map<Integer, Integer> getStaticFilterMappings() {
            return staticFilterMappings;
        }

        public Map<Integer, Integer> getDynamicFilterMappings() {
            return dynamicFilterMappings;
        }

        public Map<Integer, Integer> getRichQueueMappings() {
            return richQueueMappings;
        }
    }
}
