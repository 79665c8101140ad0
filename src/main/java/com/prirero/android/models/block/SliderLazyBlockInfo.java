/*
 * Lazy data for a slider block. It reads the pages' data source under "ds" and the slider settings
 * under "config". SliderBlockCreator uses these for loading pages and for auto-scrolling.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

public class SliderLazyBlockInfo extends LazyBlockInfo<SliderContent> {

    private static final long serialVersionUID = -6686240871961276775L;
    DataSource dataSource;
    SliderConfig sliderConfig;

    @JsonProperty("ds")
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @JsonProperty("config")
    public void setSliderConfig(SliderConfig sliderConfig) {
        this.sliderConfig = sliderConfig;
    }

    public SourceLoader getSourceLoader() {
        // Builds a new loader on each call, labelled with a fixed string rather than the content's
        // title text.
        return SourceLoader.forDataSource(dataSource, "sliderLazyBlockInfo's Ds");
    }

    public SliderConfig getSliderConfig() {
        return sliderConfig;
    }
}
