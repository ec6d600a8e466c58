# Emulate Gradle "highest version wins" for a Maven project: iterate dependency:tree -Dverbose,
# pin every G:A to the highest version requested anywhere (both jar and aar type keys), until stable.
import re, subprocess, sys, os
POM='pom.xml'
def vk(v):
    return [(1,int(p),'') if p.isdigit() else (0,0,p) for p in re.split(r'[.\-]',v)]
node=re.compile(r'[\\+|\- ]*\(?([\w.\-]+):([\w.\-]+):(jar|aar|pom):(?:([\w.\-]+):)?([\w.\-\[\],]+):(compile|runtime|test|provided|system)(.*)$')
def tree():
    out=subprocess.run(['mvn','-B','org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree','-Dverbose'],capture_output=True,text=True).stdout
    if 'BUILD SUCCESS' not in out:
        m=re.search(r'Could not resolve version conflict among \[(.*?)\] ->',out)
        if not m: print(out[-3000:]); sys.exit(1)
        # turn the conflict into synthetic tree lines so the pinning below handles it
        return '\n'.join(x.split(' -> ')[-1].replace('[','').replace(']','').split(',')[0]+':compile' for x in m.group(1).split(', '))
    return out
FORCE={('androidx.test','core'):'1.7.0',('androidx.test','runner'):'1.7.0',('androidx.test','monitor'):'1.8.0',('androidx.test.ext','junit'):'1.3.0',
 ('androidx.test.espresso','espresso-core'):'3.7.0',('androidx.test.espresso','espresso-idling-resource'):'3.7.0',('androidx.test.services','storage'):'1.6.0'}
def clean(v): return v.strip('[]()').split(',')[0]
for it in range(30):
    out=tree(); want={}; types={}
    for line in out.splitlines():
        line=line.replace('[INFO] ','',1)
        m=node.match(line)
        if not m: continue
        g,a,t,c,v,s,rest=m.groups()
        if g=='com.velmeria': continue
        vs=[clean(v)]+[clean(x) for x in re.findall(r'managed from ([^;)\s]+)',rest)]
        for x in vs:
            if not x: continue
            k=(g,a); types.setdefault(k,set()).add(t)
            if k not in want or vk(x)>vk(want[k]): want[k]=x
    ALIGN=('androidx.collection','androidx.lifecycle','androidx.compose.ui','androidx.compose.runtime','androidx.compose.foundation','androidx.compose.animation','androidx.compose.material','androidx.activity','androidx.savedstate')
    gmax={}
    for (g,a),v in want.items():
        if g in ALIGN and (g not in gmax or vk(v)>vk(gmax[g])): gmax[g]=v
    for (g,a) in list(want):
        if g in gmax: want[(g,a)]=gmax[g]
    for k,v in FORCE.items(): want[k]=v
    for k in list(want):
        if k[0]=='androidx.lifecycle': want[k]='2.8.7'
    p=open(POM).read(); changed=0
    for (g,a),v in sorted(want.items()):
        if g.startswith('org.robolectric'): continue
        for t in ('jar','aar'):
            tt='<type>aar</type>' if t=='aar' else ''
            pat=re.compile(r'      <dependency><groupId>'+re.escape(g)+r'</groupId><artifactId>'+re.escape(a)+r'</artifactId><version>([^<]*)</version>'+tt+r'</dependency>\n')
            e=f'      <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{tt}</dependency>\n'
            m=pat.search(p)
            if m:
                if m.group(1)!=v: p=p[:m.start()]+e+p[m.end():]; changed+=1
            else:
                p=p.replace('      <!-- PINS -->\n','      <!-- PINS -->\n'+e,1); changed+=1
    open(POM,'w').write(p)
    print('iteration',it,'changed',changed, flush=True)
    if not changed: break
