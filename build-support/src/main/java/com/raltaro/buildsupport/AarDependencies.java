/*
 * Rewrites the dependency list of each opted-in Maven project before the build plans its work.
 * afterProjectsRead hands each such project to flatten, which collects the full graph again and
 * again with the shared repositorySystem. Each collection's version pins, chosen by highest, go
 * into the next collection through toAether and managed dependencies. Once the pins settle, walk
 * and rank give every group:artifact one artifact and one scope, and isAar and resolve split the
 * AARs from plain jars. unpack, jarsOf and manifestPackage then turn each AAR into jars, a res
 * folder and a package name, and the new list, the aapt properties and a text listing are written
 * last.
 */
package com.raltaro.buildsupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.MavenExecutionException;
import org.apache.maven.artifact.versioning.ComparableVersion;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Exclusion;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.DependencyNode;
import org.eclipse.aether.resolution.ArtifactDescriptorRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.resolution.ArtifactRequest;

/**
 * Lets a plain Maven build use Google's Gradle-published AndroidX graph, for projects that set the
 * property {@code aar.dependencies=true}. After the projects are read it:
 * <ol>
 * <li>collects the declared dependencies with conflict resolution off and pins every group:artifact
 * to the highest version seen in the graph or in a POM's dependencyManagement (Gradle's rule; the
 * project's own dependencyManagement wins), collecting again until the pins are stable;</li>
 * <li>takes a node as an AAR when it is typed aar or its POM says packaging aar, and unpacks the AAR
 * beside itself in the local repository (classes.jar, libs/, res/, AndroidManifest.xml);</li>
 * <li>replaces the project's dependencies with the flat list: jars without transitives, each AAR's
 * classes as a system-scope jar, runtime scope promoted to compile;</li>
 * <li>publishes {@code aapt.resources} (the -S arguments of every AAR with resources) and
 * {@code aapt.extraPackages} for the aapt step.</li>
 * </ol>
 */
public class AarDependencies extends AbstractMavenLifecycleParticipant {
    /**
     * Serves every graph collection, POM descriptor read and artifact resolution in this class.
     */
    private RepositorySystem repositorySystem;

    @Override
    public void afterProjectsRead(MavenSession session) throws MavenExecutionException {
        // A project where aar.dependencies is absent or not "true" keeps its dependencies
        // untouched, because parseBoolean of null is false.
        for (MavenProject project : session.getProjects()) {
            if (Boolean.parseBoolean(project.getProperties().getProperty("aar.dependencies"))) {
                try {
                    flatten(session, project);
                } catch (Exception e) {
                    throw new MavenExecutionException("aar-dependencies: " + e.getMessage(), e);
                }
            }
        }
    }

    private void flatten(MavenSession session, MavenProject project) throws Exception {
        // This is a copy of the build's repository session, so turning off the graph transformer
        // affects only these collections.
        DefaultRepositorySystemSession repo = new DefaultRepositorySystemSession(session.getRepositorySession());
        // With no transformer, conflict resolution does not prune the graph. Every version
        // requested anywhere stays as its own node, which lets the loop below see all competing
        // versions of a group:artifact.
        repo.setDependencyGraphTransformer(null);

        // Versions from the project's own dependencyManagement, keyed group:artifact. The
        // highest-version rule never replaces them.
        Map<String, String> forced = new HashMap<>();
        if (project.getDependencyManagement() != null) {
            for (org.apache.maven.model.Dependency d : project.getDependencyManagement().getDependencies()) {
                forced.put(d.getGroupId() + ":" + d.getArtifactId(), d.getVersion());
            }
        }
        Map<String, String> pins = new HashMap<>(forced);
        // POM-managed versions and the group:artifact:version descriptors already read both
        // persist across rounds, so each POM is read once and the candidates only grow.
        Map<String, Set<String>> managedSeen = new HashMap<>();
        Set<String> descriptorsRead = new HashSet<>();
        List<org.apache.maven.model.Dependency> declared = project.getDependencies();
        DependencyNode root = null;
        // There are at most twelve collections. If the pins still change after the twelfth, the
        // loop ends and the root from the last collection is used.
        for (int round = 0; round < 12; round++) {
            CollectRequest request = new CollectRequest();
            request.setRepositories(project.getRemoteProjectRepositories());
            for (org.apache.maven.model.Dependency d : declared) {
                // A declared dependency takes the current pin for its group:artifact in place of
                // its declared version; with no pin, the declared version stands.
                request.addDependency(toAether(d, pins));
            }
            // Every pin is also offered to the collector as a managed dependency, typed jar, so
            // pinned versions reach transitive requests too.
            for (Map.Entry<String, String> pin : pins.entrySet()) {
                String[] ga = pin.getKey().split(":");
                request.addManagedDependency(new Dependency(new DefaultArtifact(ga[0], ga[1], "jar", pin.getValue()), null));
            }
            root = repositorySystem.collectDependencies(repo, request).getRoot();

            Map<String, Set<String>> seen = new HashMap<>();
            List<DependencyNode> nodes = new ArrayList<>();
            walk(root, nodes, new HashSet<>());
            for (DependencyNode node : nodes) {
                Artifact a = node.getArtifact();
                String ga = a.getGroupId() + ":" + a.getArtifactId();
                seen.computeIfAbsent(ga, k -> new HashSet<>()).add(a.getVersion());
                // add returns false for a group:artifact:version already read in this round or an
                // earlier one.
                if (descriptorsRead.add(ga + ":" + a.getVersion())) {
                    ArtifactDescriptorResult descriptor = repositorySystem.readArtifactDescriptor(repo,
                            new ArtifactDescriptorRequest(a, project.getRemoteProjectRepositories(), null));
                    for (Dependency managed : descriptor.getManagedDependencies()) {
                        Artifact m = managed.getArtifact();
                        // Empty versions and ranges starting with [ or ( are left out, so only
                        // concrete versions take part in the comparison.
                        if (!m.getVersion().isEmpty() && !m.getVersion().startsWith("[") && !m.getVersion().startsWith("(")) {
                            managedSeen.computeIfAbsent(m.getGroupId() + ":" + m.getArtifactId(), k -> new HashSet<>())
                                    .add(m.getVersion());
                        }
                    }
                }
            }
            // Forced versions carry over as they are. Every other group:artifact in this graph
            // gets the highest of its graph versions and any POM-managed version: nodes at 1.9.0
            // and 1.12.0 plus a POM managing 1.13.1 give 1.13.1. Managed versions of a
            // group:artifact absent from the graph are not pinned.
            Map<String, String> next = new HashMap<>(forced);
            for (Map.Entry<String, Set<String>> e : seen.entrySet()) {
                if (forced.containsKey(e.getKey())) continue;
                Set<String> candidates = new HashSet<>(e.getValue());
                candidates.addAll(managedSeen.getOrDefault(e.getKey(), Set.of()));
                next.put(e.getKey(), highest(candidates));
            }
            // Pins that reproduce themselves mean the graph just collected already uses them.
            if (next.equals(pins)) break;
            pins = next;
        }

        // Scope of each group:artifact: compile when any non-test root reaches it, else test.
        Map<String, String> scopes = new LinkedHashMap<>();
        Map<String, Artifact> artifacts = new LinkedHashMap<>();
        // Each direct dependency is walked separately, so every node in its subtree inherits the
        // scope declared on that root.
        for (DependencyNode child : root.getChildren()) {
            String scope = child.getDependency().getScope();
            // test and provided keep their names. compile, runtime, system and any other or empty
            // scope map to compile.
            String mapped = "test".equals(scope) ? "test" : "provided".equals(scope) ? "provided" : "compile";
            List<DependencyNode> reached = new ArrayList<>();
            walk(child, reached, new HashSet<>());
            for (DependencyNode node : reached) {
                Artifact a = node.getArtifact();
                String ga = a.getGroupId() + ":" + a.getArtifactId();
                // The first node reached fixes the classifier and extension kept for a
                // group:artifact, now carrying its pinned version. setVersion returns a new
                // artifact and leaves the node's own artifact unchanged. The linked map keeps this
                // first-seen order for the flat list.
                artifacts.putIfAbsent(ga, a.setVersion(pins.getOrDefault(ga, a.getVersion())));
                String old = scopes.get(ga);
                // The lowest rank wins. A library reached under a test root and then under a
                // compile root ends as compile; one reached under provided and test ends as
                // provided.
                if (old == null || rank(mapped) < rank(old)) scopes.put(ga, mapped);
            }
        }

        List<org.apache.maven.model.Dependency> flat = new ArrayList<>();
        StringBuilder resources = new StringBuilder();
        // Sorted and free of duplicates, so two AARs declaring the same package add it once.
        Set<String> packages = new java.util.TreeSet<>();
        for (Map.Entry<String, Artifact> e : artifacts.entrySet()) {
            Artifact a = e.getValue();
            String scope = scopes.get(e.getKey());
            if (isAar(repo, project, a)) {
                File aar = resolve(repo, project, new DefaultArtifact(a.getGroupId(), a.getArtifactId(), a.getClassifier(), "aar", a.getVersion()));
                // An AAR that cannot be resolved fails the project, whereas a jar that cannot be
                // resolved is skipped below.
                if (aar == null) throw new IOException("cannot resolve aar " + a);
                Path dir = unpack(aar.toPath());
                // The first jar keeps the artifact id and later ones get -lib and their position.
                // classes.jar, libs/a.jar and libs/b.jar give id, id-lib2 and id-lib3: for the
                // second jar, n++ yields 1 and leaves n at 2 before the suffix is built.
                int n = 0;
                for (Path jar : jarsOf(dir)) {
                    flat.add(systemDependency(a, n++ == 0 ? "" : "-lib" + n, jar));
                }
                Path res = dir.resolve("res");
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                // An AAR adds to resource compilation only when it is not test-scoped and has both
                // a res folder and a manifest package.
                if (!"test".equals(scope) && Files.isDirectory(res) && pkg != null) {
                    resources.append(" -S ").append(res);
                    packages.add(pkg);
                }
            } else {
                // A non-pom node whose jar does not resolve is dropped rather than failing the
                // build.
                if (!"pom".equals(a.getExtension())
                        && resolve(repo, project, new DefaultArtifact(a.getGroupId(), a.getArtifactId(), a.getClassifier(), "jar", a.getVersion())) == null) {
                    continue; // metadata-only modules such as kotlin-stdlib-common 2.x have no jar
                }
                // Pom-typed nodes add no entry of their own; their children were walked as
                // separate nodes.
                if ("pom".equals(a.getExtension())) continue;
                org.apache.maven.model.Dependency d = new org.apache.maven.model.Dependency();
                d.setGroupId(a.getGroupId());
                d.setArtifactId(a.getArtifactId());
                d.setVersion(a.getVersion());
                // Aether uses an empty classifier to mean none, while here null is set instead.
                d.setClassifier(a.getClassifier().isEmpty() ? null : a.getClassifier());
                d.setScope(scope);
                // A wildcard exclusion keeps Maven from collecting transitives again, because
                // every reachable artifact already has its own entry.
                Exclusion all = new Exclusion();
                all.setGroupId("*");
                all.setArtifactId("*");
                d.addExclusion(all);
                flat.add(d);
            }
        }
        project.setDependencies(flat);
        StringBuilder listing = new StringBuilder();
        for (org.apache.maven.model.Dependency d : flat) {
            // Each line holds group:artifact:type, plus the classifier if any, then the version
            // and scope.
            listing.append(d.getManagementKey()).append(':').append(d.getVersion()).append(' ').append(d.getScope()).append('\n');
        }
        Path out = Path.of(project.getBuild().getDirectory());
        Files.createDirectories(out);
        Files.writeString(out.resolve("aar-dependencies.txt"), listing.toString());
        // trim drops the leading space before the first -S. With no AAR resources, both properties
        // are empty strings.
        project.getProperties().setProperty("aapt.resources", resources.toString().trim());
        project.getProperties().setProperty("aapt.extraPackages", String.join(":", packages));
    }

    /**
     * Lower is stronger: compile is 0, provided is 1 and anything else is 2.
     */
    private static int rank(String scope) {
        return "compile".equals(scope) ? 0 : "provided".equals(scope) ? 1 : 2;
    }

    /**
     * Walks depth first, parent before children. visited keeps a node reached twice from being
     * listed again and ends cycles; the collection root has no artifact, so it is skipped.
     */
    private static void walk(DependencyNode node, List<DependencyNode> out, Set<DependencyNode> visited) {
        if (!visited.add(node)) return;
        if (node.getArtifact() != null) out.add(node);
        for (DependencyNode child : node.getChildren()) walk(child, out, visited);
    }

    private Dependency toAether(org.apache.maven.model.Dependency d, Map<String, String> pins) {
        String ga = d.getGroupId() + ":" + d.getArtifactId();
        String version = pins.getOrDefault(ga, d.getVersion());
        // Only type aar keeps the aar extension. Every other type, pom included, is requested as
        // jar.
        String extension = "aar".equals(d.getType()) ? "aar" : "jar";
        List<org.eclipse.aether.graph.Exclusion> exclusions = new ArrayList<>();
        for (Exclusion x : d.getExclusions()) {
            // Maven exclusions name only group and artifact, so classifier and extension are
            // wildcards.
            exclusions.add(new org.eclipse.aether.graph.Exclusion(x.getGroupId(), x.getArtifactId(), "*", "*"));
        }
        return new Dependency(new DefaultArtifact(d.getGroupId(), d.getArtifactId(), d.getClassifier(), extension, version),
                d.getScope(), d.isOptional(), exclusions);
    }

    /**
     * Uses Maven's ordering, where 1.10.0 beats 1.9.0 and 1.0.0 beats 1.0.0-alpha01. Among
     * versions that compare equal, such as 1.0 and 1.0.0, the first the set yields is kept; an
     * empty set gives null.
     */
    private static String highest(Set<String> candidates) {
        String best = null;
        ComparableVersion bestVersion = null;
        for (String c : candidates) {
            ComparableVersion v = new ComparableVersion(c);
            if (bestVersion == null || v.compareTo(bestVersion) > 0) {
                best = c;
                bestVersion = v;
            }
        }
        return best;
    }

    /**
     * An artifact not typed aar still counts as an AAR when its POM text contains the literal
     * packaging tag. A POM that cannot be resolved counts as not an AAR.
     */
    private boolean isAar(DefaultRepositorySystemSession repo, MavenProject project, Artifact a) throws IOException {
        if ("aar".equals(a.getExtension())) return true;
        File pom = resolve(repo, project, new DefaultArtifact(a.getGroupId(), a.getArtifactId(), "", "pom", a.getVersion()));
        return pom != null && Files.readString(pom.toPath()).contains("<packaging>aar</packaging>");
    }

    /**
     * Any resolution failure returns null instead of throwing, and every caller treats null as
     * absent.
     */
    private File resolve(DefaultRepositorySystemSession repo, MavenProject project, Artifact a) {
        try {
            return repositorySystem.resolveArtifact(repo, new ArtifactRequest(a, project.getRemoteProjectRepositories(), null))
                    .getArtifact().getFile();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * No type is set, and the jar is found through its unpacked path rather than through the
     * repository.
     */
    private static org.apache.maven.model.Dependency systemDependency(Artifact a, String suffix, Path jar) {
        org.apache.maven.model.Dependency d = new org.apache.maven.model.Dependency();
        d.setGroupId(a.getGroupId());
        d.setArtifactId(a.getArtifactId() + suffix);
        d.setVersion(a.getVersion());
        d.setScope("system");
        d.setSystemPath(jar.toString());
        return d;
    }

    private static List<Path> jarsOf(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            try (Stream<Path> s = Files.list(libs)) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        return jars;
    }

    /**
     * Captures the quoted value of the first package attribute, allowing any spacing around =.
     */
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    /**
     * Returns null when the manifest is absent or has no package attribute.
     */
    private static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = PACKAGE.matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /** Unpacks the AAR once into a folder beside it, with the value fixes Debian's aapt needs. */
    private static Path unpack(Path aar) throws IOException {
        // For example, foo-1.0.aar unpacks into foo-1.0.aar.unpacked in the same folder.
        Path dir = aar.resolveSibling(aar.getFileName() + ".unpacked");
        // The marker is written only after every entry is extracted, so an interrupted unpack is
        // redone over the partial folder, replacing existing files.
        if (Files.exists(dir.resolve(".done"))) return dir;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                // Only the class jars, the manifest and res entries are extracted.
                boolean wanted = name.equals("classes.jar") || name.equals("AndroidManifest.xml")
                        || (name.startsWith("libs/") && name.endsWith(".jar")) || name.startsWith("res/");
                if (!wanted) continue;
                Path target = dir.resolve(name).normalize();
                // An entry whose normalized path leaves the folder, such as one with .. segments,
                // is skipped.
                if (!target.startsWith(dir)) continue;
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // Resource XML is rewritten in place. id elements, with or without a closing tag,
                // become item elements of type id, and every android:lStar attribute, attr
                // declaration and style item is removed.
                if (name.startsWith("res/") && name.endsWith(".xml")) {
                    String xml = Files.readString(target, StandardCharsets.UTF_8);
                    String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                            .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                            .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
                    // The file is written again only when a replacement matched.
                    if (!fixed.equals(xml)) Files.writeString(target, fixed, StandardCharsets.UTF_8);
                }
            }
        }
        // Creates the folder for the marker even when the AAR had no wanted entries.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(".done"), "");
        return dir;
    }
}
