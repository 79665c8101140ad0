/*
 * Lazy data for a list block. Besides the base fields, it reads a data source under "ds" and the
 * right-button action names under "right_button_actions". ListBlockCreator turns these into a row
 * source loader and a click handler.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

import java.util.List;

public class ListLazyBlockInfo extends LazyBlockInfo<ListContent> {

    private static final long serialVersionUID = -6686240871961276775L;
    DataSource dataSource;
    List<String> rightButtonActions;

    @JsonProperty("ds")
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @JsonProperty("right_button_actions")
    public void setRightButtonActions(List<String> rightButtonActions) {
        this.rightButtonActions = rightButtonActions;
    }

    /**
     * Builds a new loader on every call, labelled with the content's title text. Content must
     * already be read, because a null content throws NullPointerException here.
     */
    public SourceLoader getSourceLoader() {
        return SourceLoader.forDataSource(dataSource, content.getTitleText());
    }

    public List<String> getRightButtonActions() {
        return rightButtonActions;
    }

    /**
     * Anonymous subclass so the generic type of the row lazy data survives to runtime.
     */
    public TypeReference<LazyBlockInfo<ListRowBlockContent>> getRowBlocksType() {
        return new TypeReference<LazyBlockInfo<ListRowBlockContent>>() {
        };
    }
}
