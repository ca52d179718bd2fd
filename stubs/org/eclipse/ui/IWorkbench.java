/*
 * Stand-in for the Eclipse workbench's org.eclipse.ui.IWorkbench (the workbench itself is the
 * host and is not rebuilt here). Nothing of it is called: the preference pages only receive it.
 */
package org.eclipse.ui;

public interface IWorkbench {
}
