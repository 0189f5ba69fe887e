package com.drasalin.elock.main.bean;

import java.util.Arrays;
import java.util.List;

/**
 * One product row of DeviceManager: its group, name and icon, the id prefixes it is matched by,
 * the screen that controls it, its features and its binding mode.
 */
public class Product {
    private int product;
    private int name;
    private int iconId;
    private String[] broads;
    private Class<?> controllerClass;
    private List<Function> function2;
    private int pair;

    /**
     * extra, enable and function1 are accepted but not stored.
     */
    public Product(int product, int name, int iconId, String[] broads, Object extra, Class<?> controllerClass, boolean enable, Function[] function1, Function[] function2, int pair) {
        this.product = product;
        this.name = name;
        this.iconId = iconId;
        this.broads = broads;
        this.controllerClass = controllerClass;
        // Arrays.asList wraps the array without copying: the list is fixed in size and shows later
        // changes to the array. function2 must not be null.
        this.function2 = Arrays.asList(function2);
        this.pair = pair;
    }

    public int getProduct() {
        return product;
    }

    public int getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public String[] getBroads() {
        // The array itself, not a copy: changing it changes the product's prefixes.
        return broads;
    }

    public Class<?> getControllerClass() {
        return controllerClass;
    }

    public List<Function> getFunction2() {
        return function2;
    }

    public int getPair() {
        return pair;
    }
}
