/*
 * Adds no members to SPSSMLTypeXSTypeBean; it only gives that type a distinct name.
 */
package com.qualara.rosetta.spssml;

public class SPSSMLLinkTypeBean extends SPSSMLTypeXSTypeBean {

}
