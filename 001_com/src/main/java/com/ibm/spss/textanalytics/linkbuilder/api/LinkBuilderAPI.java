package com.ibm.spss.textanalytics.linkbuilder.api;

import com.ibm.spss.textanalytics.Language;

import java.util.HashSet;
import java.util.Set;

/**
 * Application programming interface (API) for building the links between the concepts of a model.
 */
public interface LinkBuilderAPI {

	/**
	 * The parameters of a link build.
	 */
	public static class LinkParams {

		private Language language = Language.en;

		private Set<String> allowedTypeNames = new HashSet<>(); // empty means any type is allowed

		/**
		 * Maximum number of steps followed along a path of the semantic network, default: 2
		 */
		private int iMaxSteps = 2;

		/**
		 * Type of the topic slot of text links, default: "Unknown"
		 */
		private String topicTypeName = "Unknown";

		/**
		 * Whether only terms of the same type are linked by inclusion, default: false
		 */
		private boolean enforceTypeIdentity = false;

		public void setLanguage(Language language) {
			this.language = language;
		}

		public Set<String> getAllowedTypeNames() {
			return allowedTypeNames;
		}

		public boolean addAllowedTypeName(String typeName) {
			return allowedTypeNames.add(typeName);
		}

		public boolean isAllowedTypeName(String typeName) {
			if (allowedTypeNames.isEmpty() || allowedTypeNames.contains(typeName)) {
				return true;
			}
			// a bare type name also matches its bracketed form
			return !typeName.startsWith("<") && allowedTypeNames.contains("<" + typeName + ">");
		}

		public int getMaxSteps() {
			return iMaxSteps;
		}

		public String getTopicTypeName() {
			return topicTypeName;
		}

		public void setTopicTypeName(String topicTypeName) {
			this.topicTypeName = topicTypeName;
		}

		public boolean isEnforceTypeIdentity() {
			return enforceTypeIdentity;
		}
	}
}
