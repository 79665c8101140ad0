/*
 * Jackson model for a block read from JSON. The block_type property picks the concrete subclass
 * from the subtype table; visible = true also passes it to setBlockTypePersistent, which maps it
 * to a BlockType. Auto-detection is off, so only the annotated setters bind id, layout, ds and
 * block_type, and the nested UiInfo binds group_with_next, height and width the same way. Each
 * subclass supplies its BlockCreator and the type reference for its lazily loaded info, and
 * getNewBlockCreator binds a new creator to this info. When the JSON gives no id, one is derived
 * from type, layout and data source.
 */
package com.prirero.android.models.block;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceLoader;

import java.io.Serializable;

/**
 * Base model for different block types
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSubTypes(
    value = {
        @JsonSubTypes.Type(value = TextBlockInfo.class, name = BlockType.Constants.block_text),
        @JsonSubTypes.Type(value = ImageBlockInfo.class, name = BlockType.Constants.block_image),
        @JsonSubTypes.Type(value = BannerBlockInfo.class, name = BlockType.Constants.block_banner),
        @JsonSubTypes.Type(value = ListBlockInfo.class, name = BlockType.Constants.block_list),
        @JsonSubTypes.Type(value = ListRowBlockInfo.class, name = BlockType.Constants.block_list_row),
        @JsonSubTypes.Type(value = SliderBlockInfo.class, name = BlockType.Constants.block_slider)
    }
)
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = BlockInfo.BLOCK_TYPE_PROPERTY_NAME,
    visible = true
)
public abstract class BlockInfo<C extends BlockContent> implements Serializable {

    protected static final String TAG = BlockInfo.class.getSimpleName();

    public static final String BLOCK_TYPE_PROPERTY_NAME = "block_type";

    // Null until it is set from JSON or derived by getId.
    String id;

    // Not bound from the field; only setBlockTypePersistent fills it.
    @JsonIgnore
    BlockType blockType;

    UiInfo uiInfo;

    DataSource dataSource;

    /**
     * Get block creator of concrete block type
     */
    public BlockCreator<C, ?> getNewBlockCreator() {
        // Each call makes a new creator; ContainerBlockCreator keeps its own cache of creators.
        return getBlockCreatorInner().initInfo(this);
    }

    public SourceLoader getSourceLoader() {
        // The loader is keyed by this block's id and built from the current data source, so
        // changing the data source changes what later loads fetch.
        return SourceLoader.forDataSource(getDataSource(), getId());
    }

    protected abstract BlockCreator<C, ?> getBlockCreatorInner();

    public abstract TypeReference<? extends LazyBlockInfo<C>> getFlexibleBlockInfoType();

    public String getId() {
        if (id == null) {
            // Blocks with the same type, layout and data source share a derived id. The id is
            // cached on first use, so later changes to these fields do not alter it.
            int uniquePerTypeUiInfoAndDsCode = Objects.hashCode(blockType, getUiInfo(), this.dataSource);
            id = String.valueOf(uniquePerTypeUiInfoAndDsCode);
        }

        return id;
    }

    public UiInfo getUiInfo() {
        return uiInfo;
    }

    public BlockType getBlockType() {
        return blockType;
    }

    @JsonProperty("id")
    void setId(String id) {
        this.id = id;
    }

    @JsonProperty("layout")
    void setUiInfo(UiInfo uiInfo) {
        this.uiInfo = uiInfo;
    }

    @JsonProperty("ds")
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @JsonProperty(BLOCK_TYPE_PROPERTY_NAME)
    void setBlockTypePersistent(String typeString) {
        // An unmatched or null string becomes BlockType.UNKNOWN.
        this.blockType = BlockType.fromTypeString(typeString);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    private static final long serialVersionUID = -7494836538367480332L;

    // getId is used on both objects so that lazily derived ids are compared. The data source
    // is left out, so blocks differing only in data source are equal when their ids match.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockInfo)) return false;

        BlockInfo that = (BlockInfo) o;

        return Objects.equal(getId(), that.getId())
            && Objects.equal(blockType, that.blockType)
            && Objects.equal(uiInfo, that.uiInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId(), blockType, uiInfo);
    }

    @Override
    public String toString() {
        // Prints the id field rather than getId, so an id that has not been derived yet shows as
        // null.
        return MoreObjects.toStringHelper(this)
            .add("id", id)
            .add("blockType", blockType)
            .add("uiInfo", uiInfo)
            .toString();
    }

    // Layout hints for a block, bound only through its annotated setters; two instances are equal
    // when height, width and grouping all match.
    @JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE
    )
    public static class UiInfo implements Serializable {

        private static final long serialVersionUID = 8300585176718348173L;
        /**
         * Bound from group_with_next; false when the key is absent.
         */
        boolean nextBlockBelowRequired;
        Height height;
        Width width;

        public boolean isNextBlockBelowRequired() {
            return nextBlockBelowRequired;
        }

        public Height getHeight() {
            return height;
        }

        public Width getWidth() {
            return width;
        }

        @JsonProperty("group_with_next")
        public void setNextBlockBelowRequired(boolean nextBlockBelowRequired) {
            this.nextBlockBelowRequired = nextBlockBelowRequired;
        }

        @JsonProperty("height")
        void setHeightPersistent(String heightString) {
            this.height = Height.fromHeightString(heightString);
        }

        @JsonProperty("width")
        void setWidthPersistent(String widthString) {
            // An unmatched string gives FULL; a missing key leaves width null.
            this.width = Width.fromWidthString(widthString);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UiInfo)) return false;

            UiInfo uiInfo = (UiInfo) o;

            return Objects.equal(height, uiInfo.height)
                && Objects.equal(width, uiInfo.width)
                && Objects.equal(nextBlockBelowRequired, uiInfo.nextBlockBelowRequired);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(height, width, nextBlockBelowRequired);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("height", height)
                .add("width", width)
                .add("nextBlockBelowRequired", nextBlockBelowRequired)
                .toString();
        }

        /**
         * Multipliers feed BlockCreator.adjustViewHeight. BANNER's multiplier of 1 leaves that
         * height unchanged, and BannerBlockCreator sets the banner height from the container width
         * instead.
         */
        public enum Height {

            SINGLE("single", 1),
            DOUBLE("double", 2),
            TRIPLE("triple", 3),
            BANNER("banner", 1);

            private final String heightString;
            private final int heightMultiplier;

            Height(String heightString, int heightMultiplier) {
                this.heightString = heightString;
                this.heightMultiplier = heightMultiplier;
            }

            /**
             * Linear scan. Calling equals on the constant means null matches nothing and yields
             * SINGLE.
             */
            public static Height fromHeightString(String heightString) {
                for (Height height : values()) {
                    if (height.heightString.equals(heightString))
                        return height;
                }

                return SINGLE;
            }

            public int getHeightMultiplier() {
                return heightMultiplier;
            }
        }

        public enum Width {

            HALF("half"),
            FULL("full");

            private final String widthString;

            Width(String widthString) {
                this.widthString = widthString;
            }

            /**
             * As with Height, null or unmatched input yields FULL.
             */
            public static Width fromWidthString(String widthString) {
                for (Width width : values()) {
                    if (width.widthString.equals(widthString))
                        return width;
                }

                return FULL;
            }
        }
    }
}
