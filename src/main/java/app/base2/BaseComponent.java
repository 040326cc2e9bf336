package app.base2;

/**
 * 所有 组件 的 基类
 */
public abstract class BaseComponent extends BaseObject {

}
