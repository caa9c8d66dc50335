package kd.fi.ai.mservice.builder.getvaluemode;

/**
 * 取数规则引用的变量
 */
public interface IVariableMode {
}
