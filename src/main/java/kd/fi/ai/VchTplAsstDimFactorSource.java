package kd.fi.ai;

/**
 * 核算维度编译源
 */
public class VchTplAsstDimFactorSource {
}
