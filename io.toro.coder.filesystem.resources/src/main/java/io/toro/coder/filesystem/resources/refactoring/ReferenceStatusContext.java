/*
 * Attaches one reference-search match, with its search result and the file it came from, to a
 * refactoring status entry so that code reading the status can recover the match.
 */
package io.toro.coder.filesystem.resources.refactoring;

import io.toro.integrate.core.search.code.ReferenceSearchResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.ltk.core.refactoring.RefactoringStatusContext;

public class ReferenceStatusContext extends RefactoringStatusContext {
    private IFile file;
    private ReferenceSearchResult result;
    private ReferenceSearchResult.Match reference;

    /**
     * Stores the arguments as given, without null checks.
     */
    public ReferenceStatusContext(IFile file, ReferenceSearchResult result, ReferenceSearchResult.Match reference) {
        this.file = file;
        this.result = result;
        this.reference = reference;
    }

    /**
     * The match itself, not the file, is reported as the corresponding element.
     */
    @Override
    public Object getCorrespondingElement() {
        return reference;
    }

    public ReferenceSearchResult.Match getReference() {
        return reference;
    }

    public ReferenceSearchResult getResult() {
        return result;
    }

    public IFile getFile() {
        return file;
    }
}
