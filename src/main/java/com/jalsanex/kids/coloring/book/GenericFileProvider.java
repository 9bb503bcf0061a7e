/*
 * Declares a FileProvider subclass with an empty body, inheriting all behavior.
 */
package com.jalsanex.kids.coloring.book;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
