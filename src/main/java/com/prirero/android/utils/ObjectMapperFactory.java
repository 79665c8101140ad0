/*
 * Holds one process-wide Jackson ObjectMapper set up for lenient JSON. Unknown properties are
 * ignored; unquoted field names, comments and single quotes are accepted; dates are written as
 * text instead of timestamps; and null values are left out. Property names map to lower case with
 * underscores, keeping a leading underscore. A module wraps the deserializer of
 * SpotManRowNavDocument in SpotManRowNavDocDeserializer. getObjectMapper creates the factory and
 * the mapper on first use under the class lock and returns the same mapper on every later call.
 */
package com.prirero.android.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.prirero.android.models.SpotManRowNavDocDeserializer;
import com.prirero.android.models.SpotManRowNavDocument;

/**
 * Singleton, thread-safe, fully-configured object mapper implementation for PrireRo.
 * 
 */
public class ObjectMapperFactory {
	protected static ObjectMapperFactory mInstance;
	protected static ObjectMapper mMapper = null;

	public static synchronized ObjectMapper getObjectMapper() {
		if (mInstance == null) {
			getInstance();
		}
		if (mMapper == null) {
			mMapper = mInstance.createObjectMapper();
		}
		return mMapper;
	}

	public synchronized static ObjectMapperFactory  getInstance() {
		if (mInstance == null) {
			mInstance = new ObjectMapperFactory();
		}
		return mInstance; 	
	}

	private ObjectMapperFactory(){}; 

	/**
	 * Does not build a separate mapper. It reuses the shared mMapper when one exists, runs the
	 * whole setup on it again and returns it, so every caller configures the same instance.
	 */
	public synchronized ObjectMapper createObjectMapper() {
		if (mMapper == null) {
			mMapper = new ObjectMapper();
		}
		ObjectMapper mapper = mMapper;
		return setupObjectMapper(mapper);
	}

	protected ObjectMapper setupObjectMapper(ObjectMapper mapper) {
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

		mapper.getSerializationConfig().withSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.setPropertyNamingStrategy(new PrireRoJsonNamingStrategy());
		VisibilityChecker<?> cfg = mapper.getSerializationConfig().getDefaultVisibilityChecker();
		cfg.withVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
		cfg.withFieldVisibility(JsonAutoDetect.Visibility.ANY);

		mapper.setVisibilityChecker(cfg);
		
		// Every bean deserializer passes through unchanged except the one for
		// SpotManRowNavDocument. That one is wrapped, and the wrapper receives Jackson's default
		// deserializer.
		SimpleModule module = new SimpleModule();
		module.setDeserializerModifier(new BeanDeserializerModifier() {
	        @Override     
	        public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer) {
	            return (beanDesc.getBeanClass() == SpotManRowNavDocument.class) ?
	                    new SpotManRowNavDocDeserializer(deserializer) : deserializer;
	        }
	    });
		mapper.registerModule(module);
		return mapper;
	}

	/**
	 * The parent strategy skips leading underscores, so "_rowId" becomes "row_id". This override
	 * then puts the underscore back, giving "_row_id". Plain "rowId" stays "row_id". propertyName
	 * must be non-empty, since charAt(0) is read.
	 */
	public static class PrireRoJsonNamingStrategy extends PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy {
		private static final long	serialVersionUID	= -1588956539856794316L;

		@Override
		public String translate(String propertyName) {
			String resultVarName = super.translate(propertyName);
			//If var names is starting with _ then leave it in
			if (propertyName.charAt(0) == '_'){
				resultVarName = '_' + resultVarName;
			}
			return resultVarName;
		}

	}

}
