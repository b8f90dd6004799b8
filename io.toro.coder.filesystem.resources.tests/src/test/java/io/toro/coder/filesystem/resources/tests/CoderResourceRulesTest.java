/*
 * Tests the property tester through TestExpression, as menu enablement does, and the static path,
 * namespace and workspace rules of CoderResourceUtil. All tests share one project, "rules",
 * created once with an extra billing package that holds a Groovy file besides the default layout.
 * The test helper counts only EvaluationResult.TRUE as true, so NOT_LOADED and FALSE both read as
 * false.
 */
package io.toro.coder.filesystem.resources.tests;

import static io.toro.coder.filesystem.resources.tests.ServerFixture.newInstance;
import static io.toro.coder.filesystem.resources.tests.ServerFixture.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.filesystem.resources.FileSystemResourcesConstants;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.TestExpression;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The property tester, through the expressions framework as menus use it, and the path,
 * namespace and workspace rules of CoderResourceUtil.
 */
class CoderResourceRulesTest {

    private static IProject project;

    @BeforeAll
    static void createInstance() throws Exception {
        // The extra path and content add a billing package with Invoice.groovy, which the lookup
        // tests need.
        project = newInstance("rules", "billing/code/com/acme/Invoice.groovy", "class Invoice {}");
        // The deep refresh makes the seeded files known to the workspace, which the lookups at 752
        // to 757 search.
        project.refreshLocal(IResource.DEPTH_INFINITE, null);
    }

    private static boolean test(IResource resource, String property) throws Exception {
        // The property is looked up in the plugin's namespace, with no arguments, and the plugin
        // is forced to activate so its tester loads.
        TestExpression expression = new TestExpression(FileSystemResourcesConstants.ID_PLUGIN, property, null, null, true);
        return expression.evaluate(new EvaluationContext(null, resource)) == EvaluationResult.TRUE;
    }

    @Test
    void propertyTesterAnswersForInstanceResources() throws Exception {
        assertTrue(test(project, "isIntegrateInstanceConnected"));
        assertTrue(test(project.getFolder("core"), "isIntegrateCorePackage"));
        assertTrue(test(project.getFolder("acme/code"), "isCoderFolder"));
        assertTrue(test(project.getFolder("acme/code/com"), "isCoderPackageFolder"));
        assertTrue(test(project.getFile("acme/code/com/acme/Foo.groovy"), "isGroovyFile"));
        assertTrue(test(project.getFile("acme/resources/readme.txt"), "isResourcesFolderChild"));
        assertFalse(test(project.getFile("acme/conf/acme.properties"), "isCoderFile"));
        assertFalse(test(project.getFolder("acme"), "isIntegrateCorePackage"));
        IProject plain = root().getProject("plain");
        plain.create(null);
        // A project in the default file system is not a coder resource even when its path looks
        // like code.
        assertFalse(test(plain.getFile("code/Foo.groovy"), "isCoderResource"));
    }

    @Test
    void namespacesFollowTheCodeFolder() {
        // The namespace is the segments after the code folder, joined with dots and with the
        // extension dropped; outside code it is empty.
        assertEquals("com.acme.Foo", CoderResourceUtil.getNamespace("rules/acme/code/com/acme/Foo.groovy"));
        assertEquals("", CoderResourceUtil.getNamespace("rules/acme/conf/Foo.groovy"));
        assertEquals("Foo", CoderResourceUtil.getNameFromNamespace("com.acme.Foo"));
        // The namespace root is the instance/package/code prefix, and is null for a path outside a
        // code folder.
        assertEquals("rules/acme/code", CoderResourceUtil.getNamespaceRoot(new Path("rules/acme/code/com/Foo.groovy")));
        assertNull(CoderResourceUtil.getNamespaceRoot(new Path("rules/acme/conf/Foo.groovy")));
        // This is the inverse mapping: namespace, package and instance give the workspace path
        // without an extension.
        assertEquals("rules/acme/code/com/acme/Foo", CoderResourceUtil.namespaceToPath("com.acme.Foo", "acme", "rules"));
    }

    @Test
    void pathRulesTellTheTopFolders() {
        // The code folder itself is a code path, but isCodeFolderPath is false for it.
        assertFalse(CoderResourceUtil.isCodeFolderPath(new Path("rules/acme/code")));
        assertTrue(CoderResourceUtil.isCodePath(new Path("rules/acme/code")));
        assertTrue(CoderResourceUtil.isResourcesFolderPath(new Path("rules/acme/resources")));
        assertTrue(CoderResourceUtil.isIntegratePropertiesPath(new Path("rules/core/conf/toro-integrate.properties")));
        // toro-integrate.properties counts only under core/conf.
        assertFalse(CoderResourceUtil.isIntegratePropertiesPath(new Path("rules/acme/conf/toro-integrate.properties")));
        URI uri = CoderResourceUtil.fromPath("rules/acme/a b.txt");
        // The space is percent-encoded, and 746 and 747 read the instance and package back from
        // the URI's authority and first segment.
        assertEquals(URI.create("coder://rules/acme/a%20b.txt"), uri);
        assertEquals("rules", CoderResourceUtil.getInstanceName(uri));
        assertEquals("acme", CoderResourceUtil.getIntegratePackageName(uri));
    }

    @Test
    void workspaceLookUpsSearchAllPackages() {
        // The class is asked for under package acme but found in billing, so the search is not
        // limited to the given package.
        assertEquals(project.getFile("billing/code/com/acme/Invoice.groovy"),
                CoderResourceUtil.findResource("com.acme.Invoice", "groovy", "rules", "acme").get());
        assertTrue(CoderResourceUtil.findFile("/rules/acme/conf/acme.properties").isPresent());
        // Sorted because the order of members is not fixed.
        assertEquals(List.of("acme", "billing"),
                CoderResourceUtil.getIntegratePackages("rules").stream().map(IFolder::getName).sorted().collect(Collectors.toList()));
        assertTrue(CoderResourceUtil.findIntegratePackageResource("rules", "billing").isPresent());
    }
}
