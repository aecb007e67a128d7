package com.bravetor.tool.classextender.helper;

import ej.basictool.annotation.Extend;

import javassist.CtMethod;
import javassist.Modifier;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;

/**
 * Turns a static extension method into an instance method of its base class: its first parameter becomes
 * {@code this}. The local variable slots stay the same, so the bytecode is kept as is.
 */
public class MethodHelper {

	/**
	 * The method.
	 */
	public final CtMethod node;

	public MethodHelper(final CtMethod node) {
		this.node = node;
	}

	public static boolean hasStaticModifier(final int modifiers) {
		return Modifier.isStatic(modifiers);
	}

	public boolean isStatic() {
		return hasStaticModifier(this.node.getModifiers());
	}

	/**
	 * Returns {@code true} when the extension cannot become an instance method: it has no parameter, or its first
	 * parameter is not of the base class that its {@link Extend} annotation names.
	 *
	 * @throws ClassNotFoundException
	 *             if the annotation cannot be read.
	 */
	public boolean keepStatic() throws ClassNotFoundException {
		final Extend annotation = (Extend) this.node.getAnnotation(Extend.class);
		return !this.node.getMethodInfo().getDescriptor().startsWith("(" + Descriptor.of(annotation.className())); //$NON-NLS-1$
	}

	public void removeStatic() {
		this.node.setModifiers(this.node.getModifiers() & ~Modifier.STATIC);
	}

	/**
	 * Drops the first parameter, a class type, from the descriptor: "(La/B;I)V" becomes "(I)V".
	 */
	public void removeFirstArgumentFromDescriptor() {
		final MethodInfo methodInfo = this.node.getMethodInfo();
		final String descriptor = methodInfo.getDescriptor();
		methodInfo.setDescriptor("(" + descriptor.substring(descriptor.indexOf(';') + 1)); //$NON-NLS-1$
	}
}
