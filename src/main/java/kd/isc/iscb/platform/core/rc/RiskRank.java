/*
 * Declaration order runs from most to least severe, so ordinal order ranks severity.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 风险等级，从高到低。
 */
public enum RiskRank {
	Critical, Warn, Recommend, Normal, NoSuggestion
}
